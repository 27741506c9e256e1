package de.pridanex.core.auth;

/**
 * Liefert ein gültiges Zugriffstoken für einen Webservice.
 */
public interface BearerTokenRequestor {

	/**
	 * Throws BearerTokenException when no token can be obtained.
	 */
	BearerToken requestBearerToken() throws BearerTokenException;
}
