package de.bravania.shared.utils;

/**
 * Ein Wert konnte nicht ver- oder entschlüsselt werden
 */
public class CrypterException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * cause may be null, as Crypter passes for a null input value.
	 */
	public CrypterException(String message, Throwable cause) {
		super(message, cause);
	}
}
