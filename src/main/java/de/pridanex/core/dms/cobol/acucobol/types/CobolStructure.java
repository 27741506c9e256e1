package de.pridanex.core.dms.cobol.acucobol.types;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Satz oder Schlüssel einer COBOL-Datei: benannte Felder in Satzfolge
 */
public abstract class CobolStructure {

	private final Map<String, CobolField> fields = new LinkedHashMap<>();

	/**
	 * Fields keep declaration order; reusing a name replaces the field but keeps its first
	 * position.
	 */
	protected CobolField x(String name, int length) {
		CobolField field = new CobolField(length, false);
		fields.put(name, field);
		return field;
	}

	protected CobolField n(String name, int digits) {
		CobolField field = new CobolField(digits, true);
		fields.put(name, field);
		return field;
	}

	/**
	 * Felder als Text (Name auf Wert)
	 */
	public Map<String, String> toMap() {
		Map<String, String> map = new LinkedHashMap<>();
		fields.forEach((name, field) -> map.put(name, field.getString()));
		return map;
	}

	/**
	 * Übernimmt die Werte gleichnamiger Felder
	 */
	public void fromMap(Map<String, String> map) {
		// Names missing from the map reset the field: alphanumeric fields to empty, numeric fields
		// to 0.
		fields.forEach((name, field) -> field.setString(map.getOrDefault(name, "")));
	}
}
