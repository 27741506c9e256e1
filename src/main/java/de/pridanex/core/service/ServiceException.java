package de.pridanex.core.service;

/**
 * Fehler beim Initialisieren, Starten oder Steuern eines Dienstes.
 */
public class ServiceException extends Exception {

	/**
	 * Checked, so callers of initialize and start must handle a failing service.
	 */
	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		super(message);
	}

	public ServiceException(Throwable cause) {
		super(cause);
	}

	public ServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
