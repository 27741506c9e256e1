package de.lanvotix.j2c.io;

/**
 * Eine Zahl hat mehr Stellen als das numerische Feld (PIC 9(n))
 */
public class NumberTooLongException extends InvalidDataException {

	private static final long serialVersionUID = 1L;

	public NumberTooLongException(String field, long value, int digits) {
		// digits is the field length as a positive count, for example 6 for PCT1-NR.
		super("Der Wert " + value + " ist für das Feld " + field + " (" + digits + " Stellen) zu lang");
	}
}
