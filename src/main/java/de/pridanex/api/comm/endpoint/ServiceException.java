package de.pridanex.api.comm.endpoint;

/**
 * Fehler bei der Ausführung einer Service-Methode. Wird der Gegenstelle mit Fehlercode und Text
 * übermittelt und dort als ServiceException des Aufrufs geworfen.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * -1 when a constructor is given no code. SocketConnectionSession.PROTOCOL_ERROR (-100) marks
	 * failures of the protocol itself.
	 */
	private final int errorCode;

	public ServiceException(String message) {
		this(-1, message);
	}

	public ServiceException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public ServiceException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public ServiceException(String message, Throwable cause) {
		this(-1, message, cause);
	}

	/**
	 * The cause's message becomes the text sent to the remote side.
	 */
	public ServiceException(Throwable cause) {
		this(-1, cause.getLocalizedMessage(), cause);
	}

	public int getErrorCode() {
		return errorCode;
	}
}
