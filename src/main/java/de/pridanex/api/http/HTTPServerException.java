package de.pridanex.api.http;

/**
 * Fehler des HTTP-Servers, z.B. beim Anfügen eines Servlets.
 */
public class HTTPServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public HTTPServerException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying error as cause, so it appears in the log.
	 */
	public HTTPServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
