package de.pridanex.core.service.manufacturer.ford.fordstar.lds;

/**
 * Fehler der Schnittstelle Leasing Disposition System (LDS).
 */
public class LDSException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Keeps the cause so the underlying failure stays in the stack trace.
	 */
	public LDSException(String message, Throwable cause) {
		super(message, cause);
	}
}
