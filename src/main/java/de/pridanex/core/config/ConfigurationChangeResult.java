package de.pridanex.core.config;

import java.util.Collection;

/**
 * Ergebnis einer Konfigurationsänderung mit dem Testergebnis jedes Eintrags.
 */
public interface ConfigurationChangeResult {

	boolean isError();

	/**
	 * Entries not yet tested may carry a null result.
	 */
	Collection<ConfigurationChangeEntry> getConfigurationTestEntries();
}
