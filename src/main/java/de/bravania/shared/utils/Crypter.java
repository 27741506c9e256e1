package de.bravania.shared.utils;

import java.nio.charset.Charset;

/**
 * Verschlüsselt Werte, die an die Clients übertragen werden (z.B. das Datenbank-Kennwort), mit
 * dem zwischen Server und Client vereinbarten Schlüssel.
 */
public final class Crypter {

	/** Zwischen Server und Client vereinbarter Schlüssel */
	private static final byte[] SHARED_KEY = "bravania.shared.client-transport".getBytes(java.nio.charset.StandardCharsets.US_ASCII);

	private Crypter() {
	}

	/**
	 * @return der verschlüsselte Wert als Base64-Text
	 */
	public static String encrypt(String value, Charset charset) throws CrypterException {
		// A null value is rejected up front instead of failing later in getBytes.
		if (value == null)
			throw new CrypterException("Kein Wert zum Verschlüsseln", null);
		try {
			return de.renvofen.commons.crypt.Crypter.encrypt(value.getBytes(charset), SHARED_KEY);
		} catch (de.renvofen.commons.crypt.CrypterException e) {
			// The library exception is rewrapped so callers only deal with this package's
			// CrypterException.
			throw new CrypterException(e.getMessage(), e);
		}
	}
}
