/*
 * Checked exception built only from a message and a cause, both passed unchanged to Exception.
 */
package de.pridanex.core.service.thirdparty.hrf;

/**
 * Fehler beim WPS-Export einer Firma
 */
public class HRFException extends Exception {

	private static final long serialVersionUID = 1L;

	public HRFException(String message, Throwable cause) {
		super(message, cause);
	}
}
