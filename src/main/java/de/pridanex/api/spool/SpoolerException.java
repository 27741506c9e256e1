package de.pridanex.api.spool;

/**
 * Fehler beim Spoolen (Drucken / Übergeben) von Dateien.
 */
public class SpoolerException extends Exception {

	private static final long serialVersionUID = 1L;

	public SpoolerException(String message, Throwable cause) {
		// Keeps the underlying error as cause, so it appears in the log.
		super(message, cause);
	}
}
