package de.pridanex.api.comm.endpoint.service;

import de.pridanex.api.comm.endpoint.CommEngine;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.api.comm.endpoint.message.InflowMessage;

/**
 * Ein Service, dessen Methoden die Gegenstelle über eine {@link ConnectionSession} aufrufen kann.
 */
public interface Service {

	/**
	 * The key in ProtocolServer; a second service with the same name replaces the first.
	 */
	String getServiceName();

	/**
	 * Used to list the methods in the debug log at registration.
	 */
	ServiceMethod[] getServiceMethods();

	/**
	 * Führt die Methode {@code targetMethod} mit den Daten der Nachricht aus.
	 *
	 * @return die Antwortdaten an den Aufrufer
	 * @throws ServiceException wird dem Aufrufer mit Fehlercode und Text übermittelt
	 */
	byte[] processMessage(CommEngine commEngine, ConnectionSession session, short targetMethod, InflowMessage message) throws ServiceException;
}
