package de.lanvotix.j2c.io;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Satz einer COBOL-Datei. Die Felder sind alphanumerisch (PIC X(n), mit Leerzeichen aufgefüllt)
 * oder numerisch ohne Vorzeichen (PIC 9(n)).
 */
public abstract class CobolRecord {

	/** Feldname auf Länge; negative Länge = numerisches Feld mit so vielen Stellen */
	private final Map<String, Integer> layout = new LinkedHashMap<>();
	/**
	 * Numeric fields hold a Long. Text fields hold a String without trailing blanks, at most the
	 * field length.
	 */
	private final Map<String, Object> values = new LinkedHashMap<>();

	/**
	 * @param layout abwechselnd Feldname und Länge (negativ für numerische Felder)
	 */
	protected CobolRecord(Object... layout) {
		for (int i = 0; i < layout.length; i += 2) {
			String name = (String) layout[i];
			// Entries must alternate String and Integer; anything else throws ClassCastException.
			int length = (Integer) layout[i + 1];
			this.layout.put(name, length);
			// Numeric fields start at 0 and text fields start empty.
			values.put(name, length < 0 ? (Object) 0L : "");
		}
	}

	protected String getX(String field) {
		// Pads with spaces to the field length. For example, "AB" in a three-character field
		// returns "AB ".
		return String.format("%-" + layout.get(field) + "s", values.get(field));
	}

	protected void setX(String field, String value) {
		int length = layout.get(field);
		// null becomes empty, trailing blanks are dropped, and longer text is cut. For example,
		// "ABCD" in three characters is stored as "ABC".
		String v = value == null ? "" : value.stripTrailing();
		values.put(field, v.length() > length ? v.substring(0, length) : v);
	}

	protected long get9(String field) {
		// An unknown field name makes the unboxing throw NullPointerException.
		return (Long) values.get(field);
	}

	protected void set9(String field, long value) throws NumberTooLongException {
		int digits = -layout.get(field);
		// Checks decimal digits: six digits allow up to 999999, and 1000000 throws. Negative
		// values are always rejected.
		if (value < 0 || Long.toString(value).length() > digits) {
			throw new NumberTooLongException(field, value, digits);
		}
		values.put(field, value);
	}

	/**
	 * Felder als Text für die Laufzeit
	 */
	Map<String, String> toMap() {
		Map<String, String> map = new LinkedHashMap<>();
		// Numbers are written without leading zeros. For example, 42 is passed as "42".
		values.forEach((k, v) -> map.put(k, v.toString()));
		return map;
	}

	/**
	 * Übernimmt die Felder eines von der Laufzeit gelesenen Satzes; fehlende Felder sind leer bzw. 0
	 */
	void fromMap(Map<String, String> map) {
		layout.forEach((field, length) -> {
			String v = map.get(field);
			if (length < 0) {
				// A missing or blank value becomes 0. Non-digits throw NumberFormatException out
				// of read, and a negative value is accepted here, unlike in set9.
				values.put(field, v == null || v.isBlank() ? 0L : Long.parseLong(v.strip()));
			} else {
				String s = v == null ? "" : v.stripTrailing();
				// Same truncation as setX, so a longer value from the runtime is cut to the field
				// length.
				values.put(field, s.length() > length ? s.substring(0, length) : s);
			}
		});
	}
}
