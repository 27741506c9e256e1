/*
 * Checked exception for Speeder activation failures, built either with a message and a cause or
 * with only a cause.
 */
package de.pridanex.core.service.manufacturer.psa.speeder;

/**
 * Fehler beim Aktivieren der Speeder-Schnittstelle
 */
public class SpeederException extends Exception {

	private static final long serialVersionUID = 1L;

	public SpeederException(String message, Throwable cause) {
		super(message, cause);
	}

	public SpeederException(Throwable cause) {
		super(cause);
	}
}
