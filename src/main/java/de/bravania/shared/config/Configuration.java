package de.bravania.shared.config;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Pattern;

import de.pridanex.core.config.PersistenceConfiguration;
import de.renvofen.commons.config.impl.AbstractCombinedConfig;

/**
 * Konfiguration über einer {@link PersistenceConfiguration}: nicht gesetzte Werte liefern den
 * Standardwert aus der Parameter-Klasse (Konstanten mit {@link Parameter}). Für Firmenparameter
 * gilt der Standardwert für jede Firma.
 */
public class Configuration extends AbstractCombinedConfig {

	/**
	 * Stored values always take precedence. The defaults below are consulted only when the base
	 * configuration returns null for a key.
	 */
	private final PersistenceConfiguration baseConfig;
	private Class<?> defaultsFromClass;
	private final Map<String, String> defaults = new HashMap<>();
	private final Map<Pattern, String> companyDefaults = new HashMap<>();

	public Configuration(PersistenceConfiguration baseConfig) {
		// A null base configuration fails here with a NullPointerException.
		this.baseConfig = Objects.requireNonNull(baseConfig);
	}

	public Configuration(PersistenceConfiguration baseConfig, Class<?> defaultsFromClass) {
		this(baseConfig);
		// A null class leaves the defaults empty, and getDefaultsFromClass then returns null.
		if (defaultsFromClass != null)
			applyDefaultsFromClass(defaultsFromClass);
	}

	/**
	 * Nicht gespeicherte Konfiguration aus den angegebenen Werten (z.B. eine noch zu prüfende
	 * Änderung)
	 */
	public Configuration(Properties properties, Class<?> defaultsFromClass) {
		this(new PersistenceConfiguration(properties), defaultsFromClass);
	}

	/**
	 * Übernimmt die Standardwerte aus den öffentlichen Konstanten der Klasse (einschließlich der
	 * geerbten); vorher übernommene Standardwerte entfallen.
	 */
	public void applyDefaultsFromClass(Class<?> parameterClass) {
		defaults.clear();
		companyDefaults.clear();
		// getFields returns only public fields, including inherited ones. Interface constants are
		// always public and static.
		for (Field field : parameterClass.getFields()) {
			Parameter parameter = field.getAnnotation(Parameter.class);
			// Fields without a default value are skipped, so getDefault returns null for them.
			if (parameter == null || !Modifier.isStatic(field.getModifiers()) || parameter.defaultValue().isEmpty())
				continue;
			String key;
			try {
				// field.get(null) works only because non-static fields were filtered out above.
				key = String.valueOf(field.get(null));
			} catch (IllegalAccessException e) {
				continue;
			}
			if (key.contains(COMPANY_PLACEHOLDER)) {
				// The limit -1 keeps trailing empty parts. For example, "mail.P" with placeholder
				// P splits into ["mail.", ""], so a digit group is still appended after "mail.".
				String[] parts = key.split(Pattern.quote(COMPANY_PLACEHOLDER), -1);
				StringBuilder regex = new StringBuilder();
				// Each placeholder becomes an optionally negative number, and the literal parts
				// are quoted. For "x.P.y", "x.12.y" and "x.-1.y" match, while "x..y" does not.
				for (int i = 0; i < parts.length; i++) {
					if (i > 0)
						regex.append("-?\\d+");
					regex.append(Pattern.quote(parts[i]));
				}
				companyDefaults.put(Pattern.compile(regex.toString()), parameter.defaultValue());
			} else {
				defaults.put(key, parameter.defaultValue());
			}
		}
		this.defaultsFromClass = parameterClass;
	}

	/** @return die Parameter-Klasse der Standardwerte oder <code>null</code> */
	public Class<?> getDefaultsFromClass() {
		return defaultsFromClass;
	}

	public PersistenceConfiguration getBaseConfig() {
		return baseConfig;
	}

	/** @return der Standardwert des Schlüssels oder <code>null</code> */
	public String getDefault(String key) {
		// An exact key wins over company patterns. A pattern must match the whole key.
		String value = defaults.get(key);
		if (value == null) {
			for (Map.Entry<Pattern, String> e : companyDefaults.entrySet()) {
				if (e.getKey().matcher(key).matches())
					return e.getValue();
			}
		}
		return value;
	}

	/** @return true, wenn der Wert dem Standardwert entspricht (auch wenn er nicht gesetzt ist) */
	public boolean isDefault(String key) {
		// A key that is neither set nor defaulted also counts as default, because null equals
		// null.
		return Objects.equals(getString(key), getDefault(key));
	}

	public Boolean getBoolean(int company, String key, boolean defaultValue) {
		return getBoolean(transformKey(company, key), defaultValue);
	}

	@Override
	public String getString(String key) {
		String value = baseConfig.getString(key);
		return value != null ? value : getDefault(key);
	}

	@Override
	public void setString(String key, String value) {
		baseConfig.setString(key, value);
	}

}
