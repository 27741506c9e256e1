/*
 * Contract of a registry that maps a module name to one GenericServlet and routes each request to
 * the servlet registered for that module. Failures of fireGenericServerMessage are reported as
 * GenericException.
 */
package de.pridanex.core.generic;

import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;

/**
 * Verteilt generische Anfragen nach ihrem Modul an die angemeldeten {@link GenericServlet}s.
 */
public interface GenericServerMessageEngine {

	void setGenericServerMessageReceiver(String module, GenericServlet receiver);

	void removeGenericServerMessageReceiver(String module);

	GenericResponse fireGenericServerMessage(ClientSession clientSession, LoginSession loginSession, GenericRequest request) throws GenericException;
}
