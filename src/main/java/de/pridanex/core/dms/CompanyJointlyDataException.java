package de.pridanex.core.dms;

/**
 * Fehler bei der Ermittlung der firmenübergreifenden Nutzung von Daten
 */
public class CompanyJointlyDataException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Always carries a cause, since there is no message-only constructor.
	 */
	public CompanyJointlyDataException(String message, Throwable cause) {
		super(message, cause);
	}
}
