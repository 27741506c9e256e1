package de.pridanex.api;

/**
 * Signalisiert, dass eine Operation wegen des Herunterfahrens des Servers abgebrochen wurde.
 */
public class ShutdownException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it passes through callers that have no throws clause.
	 */
	public ShutdownException(String message) {
		super(message);
	}
}
