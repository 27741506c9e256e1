package de.pridanex.core.service.manufacturer.psa.speeder;

/**
 * Fehler bei der Ausführung eines Speeder-Modus; der Fehlercode nennt die Ursache (3: ungültiger
 * Modus, 5: COBOL-Fehler, 6: unbekannter Modus, 7: Übergabe an die PSABox Soft gescheitert).
 */
public class ExecuteCommunicationTypeException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The code appears after "-ERR" in the HTTP answer and in the cron log, so changing a value
	 * changes what callers see.
	 */
	private final int errorCode;

	public ExecuteCommunicationTypeException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public ExecuteCommunicationTypeException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
