/*
 * Holds the enabled, debugging and log-level switches of a dynamic service and converts them from
 * and to JSON, with parseProperties and toJSON as inverse steps.
 */
package de.pridanex.core.service;

import org.json.JSONObject;
import org.slf4j.event.Level;

/**
 * Basis-Einstellungen eines dynamischen Dienstes, die von der ServiceEngine als JSON in der
 * Datenbank-Konfiguration abgelegt werden.
 */
public class ServiceContextProperties {

	private static final String KEY_ENABLED = "enabled";
	private static final String KEY_DEBUGGING = "debugging";
	private static final String KEY_LOG_LEVEL = "logLevel";

	/**
	 * Defaults are disabled, no debugging and INFO, so a fresh instance gives enabled false,
	 * debugging false, logLevel "INFO".
	 */
	private boolean enabled = false;
	private boolean debugging = false;
	private Level logLevel = Level.INFO;

	/**
	 * Fehlende Schlüssel behalten ihren Standardwert; ein unbekannter Log-Level wirft eine
	 * IllegalArgumentException.
	 */
	public static ServiceContextProperties parseProperties(JSONObject json) {
		ServiceContextProperties properties = new ServiceContextProperties();
		properties.enabled = json.optBoolean(KEY_ENABLED, false);
		properties.debugging = json.optBoolean(KEY_DEBUGGING, false);
		// A missing key or a JSON null keeps INFO. Level.valueOf matches the exact enum name, so
		// "DEBUG" works while "debug" throws.
		if (json.has(KEY_LOG_LEVEL) && !json.isNull(KEY_LOG_LEVEL)) {
			properties.logLevel = Level.valueOf(json.getString(KEY_LOG_LEVEL));
		}
		return properties;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put(KEY_ENABLED, enabled);
		json.put(KEY_DEBUGGING, debugging);
		// toString gives the enum name, which valueOf in parseProperties reads back.
		json.put(KEY_LOG_LEVEL, logLevel.toString());
		return json;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isDebugging() {
		return debugging;
	}

	public void setDebugging(boolean debugging) {
		this.debugging = debugging;
	}

	public Level getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Level logLevel) {
		this.logLevel = logLevel;
	}
}
