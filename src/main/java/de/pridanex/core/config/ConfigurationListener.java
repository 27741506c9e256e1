package de.pridanex.core.config;

/**
 * Wird bei einer Änderung der Konfiguration zweimal aufgerufen: zuerst zum Test (isTest=true), wobei
 * jeder betroffene Eintrag ein Testergebnis erhält, und nur wenn kein Fehler auftrat zur Übernahme.
 */
public interface ConfigurationListener {

	void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException;
}
