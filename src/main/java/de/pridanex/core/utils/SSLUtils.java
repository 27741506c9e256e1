package de.pridanex.core.utils;

/**
 * Grundeinstellungen für TLS-Verbindungen des Servers: nur TLS 1.2 und 1.3.
 */
public final class SSLUtils {

	static final String PROTOCOLS = "TLSv1.2,TLSv1.3";

	private SSLUtils() {
	}

	/**
	 * These properties are read when the HTTPS and TLS stack first initialises, so this must run
	 * before the first TLS connection.
	 */
	public static void Init() {
		System.setProperty("https.protocols", PROTOCOLS);
		System.setProperty("jdk.tls.client.protocols", PROTOCOLS);
	}
}
