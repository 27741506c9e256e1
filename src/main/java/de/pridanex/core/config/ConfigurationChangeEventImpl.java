/*
 * Records how configuration values differ between an old and a new CombinedConfig and collects
 * test results for them. Entries are cached in a map keyed by the config key, company keys being
 * transformed by AbstractCombinedConfig.transformKey; a lookup creates and caches a
 * CompanyConfigurationChangeEntry on first use. The constructor pre-creates entries for each
 * static field of the given parameter class carrying a Parameter annotation, once per company for
 * company parameters, so the key-less hasChanged and the aggregate result methods cover them.
 * Callers then mark entries Ok or Error and query isError.
 */
package de.pridanex.core.config;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.ServerContext;
import de.renvofen.commons.config.CombinedConfig;
import de.renvofen.commons.config.impl.AbstractCombinedConfig;
import de.bravania.shared.config.Parameter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ConfigurationChangeEventImpl implements ConfigurationChangeEvent, ConfigurationChangeResult {

	private CombinedConfig oldConfig;
	private CombinedConfig newConfig;

	/**
	 * Keys are either plain keys or company-transformed keys, so one parameter may have one entry
	 * per company.
	 */
	private Map<String, ConfigurationChangeEntry> configurationChangeSingleEntityMap;
	
	@Override
	public ConfigurationChangeEntry getConfigurationChangeEntry(String key) {
		return getConfigurationChangeEntry(-1, key);
	}

	/**
	 * A negative company means no company, e.g. -1 uses the key unchanged; the entry itself gets
	 * the untransformed key plus the company.
	 */
	@Override
	public ConfigurationChangeEntry getConfigurationChangeEntry(int company, String key) {
		
		String originalKey = key;
		if (company >=0) {
			key = AbstractCombinedConfig.transformKey(company, key);
		}
		
		ConfigurationChangeEntry entry = configurationChangeSingleEntityMap.get(key);
		if (entry == null) {
			// Creating on a miss means this method never returns null.
			entry = new CompanyConfigurationChangeEntry(company, originalKey, this.oldConfig, this.newConfig);
			configurationChangeSingleEntityMap.put(key, entry);
		}
		return entry;
	}

	public ConfigurationChangeEventImpl(ServerContext serverContext, CombinedConfig oldConfig, CombinedConfig newConfig, Class<?> configurationParameterClass) {

		configurationChangeSingleEntityMap = new HashMap<String, ConfigurationChangeEntry>();
		this.oldConfig = oldConfig;
		this.newConfig = newConfig;

		// pre-create an entry for every annotated static parameter (per company if needed)
		for (Field field: configurationParameterClass.getFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				try {
					Parameter parameter = field.getAnnotation(Parameter.class);
					if (parameter != null) {
						// The field is static, so get(null) reads its value, whose toString is the
						// parameter name.
						String name = field.get(null).toString();
						if (parameter.companyParameter()) {
							for (Firma firma : serverContext.getDmsEngine().getFirmen()) {
								this.getConfigurationChangeEntry(firma.getFirmenNr(), name);
							}
						}
						else {
							this.getConfigurationChangeEntry(name);
						}
					}
				}
				catch (Exception e) {
				}
			}
		}
	}

	/**
	 * With keys, only company-less entries for those keys are checked, creating them if missing;
	 * with null or no keys, every cached entry is checked.
	 */
	public boolean hasChanged(String... keys) {

		ConfigurationChangeEntry entry = null;
		if (keys != null && keys.length != 0) {
			for (String key : keys) {
				entry = getConfigurationChangeEntry(key);
				if (entry.hasChanged()) {
					return true;
				}
			}
		}
		else {
			for (ConfigurationChangeEntry configurationEntity : configurationChangeSingleEntityMap.values()) {
				if (configurationEntity.hasChanged()) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public void setOkTestResults(String... keys) {
		setOkTestResults(-1, keys);
	}

	@Override
	public void setOkTestResults(int company, String... keys) {
		ConfigurationChangeEntry entry = null;
		// The key is transformed here and then looked up through the one-argument overload, so it
		// matches the map key of an entry made for that company; if absent, a new entry is created
		// under the transformed key.
		for (String key : keys) {
			if (company >= 0) {
				key = AbstractCombinedConfig.transformKey(company, key);
			}
			entry = getConfigurationChangeEntry(key);
			if (entry != null) {
				entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
			}
		}
	}

	@Override
	public void setErrorTestResults(String message, String... keys) {
		setErrorTestResults(-1, message, keys);
	}

	@Override
	public void setErrorTestResults(int company, String message, String... keys) {
		ConfigurationChangeEntry entry = null;
		for (String key : keys) {
			if (company >= 0) {
				key = AbstractCombinedConfig.transformKey(company, key);
			}
			entry = getConfigurationChangeEntry(key);
			if (entry != null) {
				entry.setTestResult(ConfigurationChangeEntry.Result.Error, message);
			}
		}
	}

	@Override
	public void setAllOk() {
		for (ConfigurationChangeEntry entry : getConfigurationTestEntries()) {
			entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
		}
	}

	@Override
	public boolean isError() {
		for (ConfigurationChangeEntry entry : getConfigurationTestEntries()) {
			ConfigurationChangeEntry.Result result = entry.getResult();
			if (result != null && result != ConfigurationChangeEntry.Result.Error) {
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the live map view, so later lookups that create entries show up in it.
	 */
	@Override
	public Collection<ConfigurationChangeEntry> getConfigurationTestEntries() {
		return configurationChangeSingleEntityMap.values();
	}


}
