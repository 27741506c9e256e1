package de.pridanex.core.dms.cobol;

/**
 * Fehler beim Aufruf eines COBOL-Programms oder beim Zugriff auf eine COBOL-Datei. Der Statuscode
 * ist der Rückgabewert des Programms bzw. der Dateistatus (-1 = kein Status).
 */
public class CobolRuntimeException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public CobolRuntimeException(int statusCode, String message) {
		super(message);
		this.statusCode = statusCode;
	}

	public CobolRuntimeException(String message) {
		// -1 marks an exception that has no program or file status.
		this(-1, message);
	}

	public CobolRuntimeException(String message, Throwable cause) {
		super(message, cause);
		this.statusCode = -1;
	}

	public CobolRuntimeException(Throwable cause) {
		// cause must not be null. Its localized message becomes this message and may itself be
		// null.
		this(cause.getLocalizedMessage(), cause);
	}

	public int getStatusCode() {
		return statusCode;
	}
}
