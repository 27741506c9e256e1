/*
 * Checked exception signalling that an access token could not be obtained. It optionally carries
 * the underlying cause.
 */
package de.pridanex.core.auth;

/**
 * Ein Zugriffstoken konnte nicht bezogen werden.
 */
public class BearerTokenException extends Exception {

	private static final long serialVersionUID = 1L;

	public BearerTokenException(String message) {
		super(message);
	}

	public BearerTokenException(String message, Throwable cause) {
		super(message, cause);
	}
}
