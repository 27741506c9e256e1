package de.lanvotix.j2c.io;

/**
 * Ein Wert passt nicht in das Feld eines COBOL-Satzes
 */
public class InvalidDataException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked exception, so every numeric setter forces callers to handle NumberTooLongException.
	 */
	public InvalidDataException(String message) {
		super(message);
	}
}
