/*
 * Shared string keys: one network service argument name for the login session id, and two context
 * attribute names.
 */
package de.lanvotix.jgeneric.api;

public interface Contract {

	// nsa = network service argument

	String NSA_CLIENT_TO_SERVER_LOGIN_SESSIOM_ID = "login-session-id";

	String CONTEXT_ATTRIBUT_CLIENT_SESSION = "de.pridanex.api.client.ClientSession";
	String CONTEXT_ATTRIBUT_LOGIN_SESSION = "de.pridanex.api.client.LoginSession";
}
