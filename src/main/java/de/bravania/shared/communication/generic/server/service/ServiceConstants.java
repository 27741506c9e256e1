package de.bravania.shared.communication.generic.server.service;

import org.json.JSONObject;

import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;

/**
 * Methoden des generischen Dienstes "Core::Service" zum Steuern der Services
 *
 * @param <C> Sitzung der Station
 * @param <L> Anmeldung des Benutzers
 */
public interface ServiceConstants<C, L> {

	/**
	 * Starts a service. Each call receives the station session, the user login and the request
	 * parameters as JSON.
	 */
	GenericServletResponse startService(C clientSession, L loginSession, JSONObject params) throws GenericException;

	/**
	 * Stops a service. It takes the same arguments as startService.
	 */
	GenericServletResponse stopService(C clientSession, L loginSession, JSONObject params) throws GenericException;

	/**
	 * Returns the service's current parameters.
	 */
	GenericServletResponse getCurrentParameter(C clientSession, L loginSession, JSONObject params) throws GenericException;

	/**
	 * Changes service parameters sent in params.
	 */
	GenericServletResponse setParameter(C clientSession, L loginSession, JSONObject params) throws GenericException;
}
