package de.pridanex.core.httpserver;

import jakarta.annotation.Resource;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;

/**
 * Basis der über die {@link HTTPServerEngine} veröffentlichten Webservices. CXF setzt den
 * {@link WebServiceContext} beim Veröffentlichen.
 */
public abstract class AbstractService {

	/**
	 * Injected by CXF when the service is published, so it stays null on an instance that was
	 * never published.
	 */
	@Resource
	private WebServiceContext webServiceContext;

	/** Die HTTP-Anfrage des aktuell bearbeiteten Aufrufs oder null außerhalb eines Aufrufs */
	protected HttpServletRequest getHttpServletRequest() {
		if (webServiceContext == null) {
			return null;
		}
		// getMessageContext throws IllegalStateException when called outside a request, which is
		// treated as no request.
		try {
			return (HttpServletRequest) webServiceContext.getMessageContext().get(MessageContext.SERVLET_REQUEST);
		} catch (IllegalStateException e) {
			return null;
		}
	}
}
