package de.lanvotix.globals;

/**
 * Eine Zeichenkette lässt sich nicht als {@link Version} lesen
 */
public class VersionFormatException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	/**
	 * This is unchecked because it extends IllegalArgumentException; the throws clause on
	 * parseString only documents it.
	 */
	public VersionFormatException(String message) {
		super(message);
	}
}
