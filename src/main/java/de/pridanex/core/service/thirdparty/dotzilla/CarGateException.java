/*
 * Checked exception built only from a message and a cause, both passed unchanged to Exception.
 */
package de.pridanex.core.service.thirdparty.dotzilla;

/**
 * Fehler beim CarGate-Export einer Firma
 */
public class CarGateException extends Exception {

	private static final long serialVersionUID = 1L;

	public CarGateException(String message, Throwable cause) {
		super(message, cause);
	}
}
