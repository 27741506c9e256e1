package de.pridanex.core.utils;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Grundeinstellungen für TLS-Verbindungen des Servers: nur TLS 1.2 und 1.3.
 */
public final class SSLUtils {

	private static final Logger LOG = LoggerFactory.getLogger(SSLUtils.class);

	static final String PROTOCOLS = "TLSv1.2,TLSv1.3";

	private SSLUtils() {
	}

	public static void Init() {
		System.setProperty("https.protocols", PROTOCOLS);
		System.setProperty("jdk.tls.client.protocols", PROTOCOLS);
		try {
			List<String> supported = Arrays.asList(SSLContext.getDefault().getSupportedSSLParameters().getProtocols());
			LOG.debug("Unterstützte TLS-Protokolle: " + supported);
		} catch (NoSuchAlgorithmException e) {
			LOG.error("Kein TLS-Kontext verfügbar", e);
		}
	}
}
