package de.pridanex.core.config;

/**
 * Eine Konfigurationsänderung, wie sie den {@link ConfigurationListener} übergeben wird. Eine negative
 * Firma bezeichnet einen globalen Parameter.
 */
public interface ConfigurationChangeEvent extends ConfigurationChangeResult {

	ConfigurationChangeEntry getConfigurationChangeEntry(String key);

	ConfigurationChangeEntry getConfigurationChangeEntry(int company, String key);

	boolean hasChanged(String... keys);

	/**
	 * Results are set during the isTest call, and the apply call only follows if no entry failed.
	 */
	void setOkTestResults(String... keys);

	void setOkTestResults(int company, String... keys);

	void setErrorTestResults(String message, String... keys);

	void setErrorTestResults(int company, String message, String... keys);

	void setAllOk();
}
