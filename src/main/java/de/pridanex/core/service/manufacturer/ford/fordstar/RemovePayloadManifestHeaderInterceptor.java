/*
 * Inbound SOAP interceptor in the PRE_PROTOCOL phase. It drops every header whose local name is
 * payloadManifest, ignoring case and namespace, before later header handling sees it.
 */
package de.pridanex.core.service.manufacturer.ford.fordstar;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;

/**
 * Entfernt den SOAP-Header "payloadManifest" aus eingehenden Antworten, bevor die Header
 * verarbeitet werden.
 */
public class RemovePayloadManifestHeaderInterceptor extends AbstractSoapInterceptor {

	public RemovePayloadManifestHeaderInterceptor() {
		super(Phase.PRE_PROTOCOL);
	}

	@Override
	public void handleMessage(SoapMessage message) throws Fault {
		message.getHeaders().removeIf(header -> "payloadManifest".equalsIgnoreCase(header.getName().getLocalPart()));
	}
}
