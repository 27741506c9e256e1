package de.pridanex.core.config;

import java.nio.charset.StandardCharsets;

/**
 * Wird bei einer Änderung der Konfiguration zweimal aufgerufen: zuerst zum Test (isTest=true), wobei
 * jeder betroffene Eintrag ein Testergebnis erhält, und nur wenn kein Fehler auftrat zur Übernahme.
 */
public interface ConfigurationListener {

	/** Schlüssel der verschlüsselt gespeicherten Werte der Server-Konfiguration und -Einstellungen (z.B. db.pass, dms.key) */
	byte[] PSK = "pridanex.core.config.psk".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Nothing may be applied while isTest is true. The second call with false only comes when the
	 * test found no error.
	 */
	void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException;
}
