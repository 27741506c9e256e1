package de.pridanex.core.service.manufacturer.ford.fordstar.vmi;

/**
 * Fehler bei der Abfrage der Vehicle Marketing Inquiries (VMI).
 */
public class VMIException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is taken from the cause's toString().
	 */
	public VMIException(Throwable cause) {
		super(cause);
	}
}
