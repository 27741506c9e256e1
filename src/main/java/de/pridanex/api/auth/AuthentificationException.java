/*
 * Checked exception for a rejected login, which callers must catch or declare. It can carry an
 * underlying cause.
 */
package de.pridanex.api.auth;

/**
 * Eine Anmeldung wurde abgelehnt.
 */
public class AuthentificationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthentificationException(String message) {
		super(message);
	}

	public AuthentificationException(String message, Throwable cause) {
		super(message, cause);
	}
}
