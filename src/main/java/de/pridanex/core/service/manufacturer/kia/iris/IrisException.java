package de.pridanex.core.service.manufacturer.kia.iris;

/**
 * Fehler beim IRIS-Export oder -Import einer Firma
 */
public class IrisException extends Exception {

	private static final long serialVersionUID = 1L;

	public IrisException(String message) {
		super(message);
	}

	/**
	 * Keeps the cause so its stack trace stays attached to the failing company's run.
	 */
	public IrisException(String message, Throwable cause) {
		super(message, cause);
	}
}
