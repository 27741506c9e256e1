package de.pridanex.core.utils.cxf_fork;

import org.apache.cxf.ext.logging.LoggingOutInterceptor;

/**
 * Protokolliert ausgehende SOAP-Nachrichten über SLF4J (Logger 'org.apache.cxf.services...').
 */
public class LoggingOutInterceptorFork extends LoggingOutInterceptor {
}
