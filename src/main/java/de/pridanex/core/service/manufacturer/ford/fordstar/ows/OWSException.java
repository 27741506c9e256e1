package de.pridanex.core.service.manufacturer.ford.fordstar.ows;

/**
 * Fehler in der Online Warranty System (OWS) Schnittstelle.
 */
public class OWSException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Used without a cause for failures this code detects itself, such as a company without OWS.
	 */
	public OWSException(String message) {
		super(message);
	}

	public OWSException(String message, Throwable cause) {
		super(message, cause);
	}
}
