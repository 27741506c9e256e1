/*
 * Checked exception for failures while testing or applying a configuration change, optionally with
 * the underlying cause.
 */
package de.pridanex.core.config;

/**
 * Fehler beim Prüfen oder Übernehmen einer Konfigurationsänderung.
 */
public class ConfigurationChangeException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationChangeException(String message) {
		super(message);
	}

	public ConfigurationChangeException(String message, Throwable cause) {
		super(message, cause);
	}
}
