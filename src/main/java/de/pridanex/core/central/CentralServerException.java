package de.pridanex.core.central;

/**
 * Der Zentralserver war nicht erreichbar oder hat die Anfrage abgelehnt.
 */
public class CentralServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public CentralServerException(String message) {
		super(message);
	}

	public CentralServerException(String message, Throwable cause) {
		// Keeps the underlying error as cause, so it appears in the log.
		super(message, cause);
	}
}
