package de.pridanex.core.config;

/**
 * Ein Wert einer Konfiguration (z.B. der alte oder neue Wert einer Änderung) mit typisiertem
 * Zugriff wie in der Konfiguration
 */
public class ConfigurationEntry {

	private final String value;

	public ConfigurationEntry(String value) {
		this.value = value;
	}

	public String getString() {
		return value;
	}

	/** false, wenn kein Wert gesetzt ist */
	public Boolean getBoolean() {
		// Never null. "TRUE" and " 1 " give true, while "yes", "2" or no value give false.
		return Boolean.valueOf(value != null && ("true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim())));
	}

	/** @return der Wert als Zahl oder <code>null</code>, wenn kein Wert gesetzt ist */
	public Integer getInteger() {
		// " 42 " gives 42. Non-numeric text such as "abc" throws NumberFormatException.
		return value == null || value.isBlank() ? null : Integer.valueOf(value.trim());
	}

	/** @return true, wenn ein nicht leerer Wert gesetzt ist */
	public boolean isNotEmpty() {
		return value != null && !value.trim().isEmpty();
	}

	@Override
	public String toString() {
		return value;
	}
}
