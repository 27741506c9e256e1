package de.pridanex.core.service.manufacturer.ford.xfi.cu;

/**
 * Exception bei der Verarbeitung der Dateninhalte für die Meldungen an den CustomerUpdateService
 * 
 *
 */
public class CustomerUpdateException extends Exception {

	/**
	 * Standardkonstruktor
	 */
	public CustomerUpdateException() {
		// Checked exception, so callers of CustomerUpdate processing must handle or declare it.
		super();
	}

	/**
	 * Konstruktor
	 * 
	 * @param message Fehlermeldung
	 * @param cause Ursprungstfehler
	 */
	public CustomerUpdateException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Konstruktor
	 * 
	 * @param message Fehlermeldung
	 */
	public CustomerUpdateException(String message) {
		super(message);
	}

	/**
	 * Konstruktor
	 * 
	 * @param cause Ursprungstfehler
	 */
	public CustomerUpdateException(Throwable cause) {
		// The message becomes cause.toString() when the cause is not null.
		super(cause);
	}

}
