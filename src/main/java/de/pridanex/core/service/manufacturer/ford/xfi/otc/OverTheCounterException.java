package de.pridanex.core.service.manufacturer.ford.xfi.otc;

/**
 * Exception bei der Verarbeitung der Dateninhalte für die Over-The-Counter-Prozesse
 * 
 *
 */
public class OverTheCounterException extends Exception {

	/**
	 * Standardkonstruktor
	 */
	public OverTheCounterException() {
		// Checked exception, so callers of the over-the-counter processing must handle or declare
		// it.
		super();
	}

	/**
	 * Konstruktor
	 * 
	 * @param message Fehlermeldung
	 * @param cause Ursprungstfehler
	 */
	public OverTheCounterException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Konstruktor
	 * 
	 * @param message Fehlermeldung
	 */
	public OverTheCounterException(String message) {
		super(message);
	}

	/**
	 * Konstruktor
	 * 
	 * @param cause Ursprungstfehler
	 */
	public OverTheCounterException(Throwable cause) {
		// The message becomes cause.toString() when the cause is not null.
		super(cause);
	}

}
