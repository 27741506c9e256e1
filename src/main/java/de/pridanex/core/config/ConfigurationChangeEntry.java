package de.pridanex.core.config;

/**
 * Ein einzelner Parameter einer Konfigurationsänderung mit altem und neuem Wert und dem Testergebnis.
 */
public interface ConfigurationChangeEntry {

	/**
	 * The test result a listener assigns to each entry.
	 */
	enum Result {
		Ok, Error, RestartRequired
	}

	String getKey();

	ConfigurationEntry getOldValue();

	ConfigurationEntry getNewValue();

	boolean hasChanged();

	void setTestResult(Result result);

	/**
	 * The message is optional. The one-argument variant stores null.
	 */
	void setTestResult(Result result, String message);

	Result getResult();

	String getMessage();
}
