package de.pridanex.core.service.manufacturer.seat.datatransfer;

/**
 * Ein Transmitter der Seat-Datenübertragung konnte nicht eingerichtet werden
 */
public class DataTransferException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataTransferException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause, e.g. the IOException from creating the work directory.
	 */
	public DataTransferException(String message, Throwable cause) {
		super(message, cause);
	}
}
