package de.pridanex.core.utils.cxf_fork;

import org.apache.cxf.ext.logging.LoggingInInterceptor;

/**
 * Protokolliert eingehende SOAP-Nachrichten über SLF4J (Logger 'org.apache.cxf.services...').
 */
public class LoggingInInterceptorFork extends LoggingInInterceptor {
}
