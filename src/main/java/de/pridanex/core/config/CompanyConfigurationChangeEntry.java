/*
 * Captures one parameter's value from an old and a new CombinedConfig snapshot, reports whether
 * its string changed, and stores the test result a listener sets. A company of zero or more
 * selects the company-specific form of the key, and a negative company keeps the global key.
 */
package de.pridanex.core.config;

import de.renvofen.commons.config.CombinedConfig;
import de.renvofen.commons.config.impl.AbstractCombinedConfig;

import java.util.Objects;

/**
 * Änderungseintrag eines globalen (company &lt; 0) oder firmenbezogenen Parameters. Firmenbezogene
 * Schlüssel (company[{company}]...) werden für die Firma aufgelöst.
 */
public class CompanyConfigurationChangeEntry implements ConfigurationChangeEntry {

	private final String key;
	private final ConfigurationEntry oldValue;
	private final ConfigurationEntry newValue;
	private Result result;
	private String message;

	public CompanyConfigurationChangeEntry(int company, String key, CombinedConfig oldConfig, CombinedConfig newConfig) {
		// The stored key is the transformed one, so getKey and both lookups use the company form.
		this.key = company >= 0 ? AbstractCombinedConfig.transformKey(company, key) : key;
		this.oldValue = new ConfigurationEntry(oldConfig.getString(this.key));
		this.newValue = new ConfigurationEntry(newConfig.getString(this.key));
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	public ConfigurationEntry getOldValue() {
		return oldValue;
	}

	@Override
	public ConfigurationEntry getNewValue() {
		return newValue;
	}

	@Override
	public boolean hasChanged() {
		// Compares the raw strings, so a key that is absent in both snapshots (null and null)
		// counts as unchanged.
		return !Objects.equals(oldValue.getString(), newValue.getString());
	}

	@Override
	public void setTestResult(Result result) {
		// Resets any earlier message to null.
		setTestResult(result, null);
	}

	@Override
	public void setTestResult(Result result, String message) {
		this.result = result;
		this.message = message;
	}

	@Override
	public Result getResult() {
		return result;
	}

	@Override
	public String getMessage() {
		return message;
	}
}
