/*
 * Keeps one GenericServlet per module and passes each request to the servlet registered under the
 * request's service name, wrapping the sessions and JSON parameters in a GenericServletParameter.
 * Two line-protocol entry points use the same dispatch without sessions. answer returns the JSON
 * text of the response or of the error, and protocolHandle only confirms success.
 */
package de.pridanex.core.generic;

import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.api.comm.socket.ProtocolException;
import de.pridanex.api.comm.socket.ProtocolReturn;
import de.pridanex.core.ServerContext;
import de.pridanex.core.socket.SimpleLineAnswerHandler;
import de.pridanex.shared.security.User;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;
import de.lanvotix.generic.GenericServletResponse;

import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Register der Empfänger generischer Anfragen. Anfragen kommen von den Clients oder als JSON-Zeile
 * über das Zeilenprotokoll ("JSONGENERIC {json}"); die Antwort ist das JSON der {@link GenericResponse}
 * bzw. des Fehlers.
 */
public class GenericServerMessageReceiverContext implements GenericServerMessageEngine, SimpleLineAnswerHandler {

	private static final Logger LOG = LoggerFactory.getLogger(GenericServerMessageReceiverContext.class);

	/**
	 * A ConcurrentHashMap lets registration and dispatch run on different threads without extra
	 * locking.
	 */
	private final Map<String, GenericServlet> receivers = new ConcurrentHashMap<>();

	public GenericServerMessageReceiverContext(ServerContext serverContext) {
	}

	@Override
	public void setGenericServerMessageReceiver(String module, GenericServlet receiver) {
		GenericServlet previous = receivers.put(module, receiver);
		// Registering the same servlet again is silent. A different servlet replaces the old one
		// with a warning, so the last registration wins.
		if (previous != null && previous != receiver) {
			LOG.warn("Der Empfänger für das Modul '" + module + "' wurde ersetzt");
		}
	}

	@Override
	public void removeGenericServerMessageReceiver(String module) {
		receivers.remove(module);
	}

	@Override
	public GenericResponse fireGenericServerMessage(ClientSession clientSession, LoginSession loginSession, GenericRequest request) throws GenericException {
		// The module is looked up by the request's service name. An unknown module throws
		// GenericException rather than passing on null.
		GenericServlet receiver = receivers.get(request.getService());
		if (receiver == null) {
			throw new GenericException("Unbekanntes Modul: " + request.getService());
		}
		GenericServletResponse response = receiver.genericServletRequest(request.getMethod(), new GenericServletParameter(clientSession, loginSession, request.getParams()));
		// A null servlet response still yields a GenericResponse, carrying null JSON.
		return new GenericResponse(response != null ? response.toJSON() : null);
	}

	/** Die Antwortzeile: JSON der {@link GenericResponse} oder des Fehlers */
	@Override
	public String answer(SocketAddress remoteAddress, User user, String target, String input) {
		try {
			// No client or login session exists on this path, so the receiver gets both as null.
			return fireGenericServerMessage(null, null, GenericRequest.parseFrom(input)).toString();
		} catch (GenericException e) {
			return e.toJSON().toString();
		} catch (RuntimeException e) {
			LOG.error("Fehler bei der generischen Anfrage von " + remoteAddress, e);
			return new GenericException(e.toString()).toJSON().toString();
		}
	}

	@Override
	public ProtocolReturn protocolHandle(SocketAddress remoteAddress, User user, String target, String input) throws ProtocolException {
		try {
			// The response is discarded, and only success or a ProtocolException wrapping the
			// GenericException is reported. RuntimeExceptions are not caught here and propagate to
			// the caller.
			fireGenericServerMessage(null, null, GenericRequest.parseFrom(input));
			return ProtocolReturn.OkReturn;
		} catch (GenericException e) {
			throw new ProtocolException(e.getLocalizedMessage(), e);
		}
	}
}
