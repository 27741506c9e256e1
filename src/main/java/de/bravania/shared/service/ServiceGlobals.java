package de.bravania.shared.service;

import java.nio.charset.StandardCharsets;

/**
 * Basis der Parameter-Klassen der Services. Die Konstanten der Parameter-Klasse sind die
 * Schlüssel der Service-Konfiguration.
 */
public interface ServiceGlobals {

	/** Schlüssel der verschlüsselt gespeicherten Werte der Service-Konfiguration (z.B. Kennwörter) */
	byte[] PSK = "bravania.shared.service.psk".getBytes(StandardCharsets.US_ASCII);
}
