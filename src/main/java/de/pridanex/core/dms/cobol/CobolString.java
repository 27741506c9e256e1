package de.pridanex.core.dms.cobol;

/**
 * Alphanumerischer COBOL-Parameter fester Länge (PIC X(n)). Kürzere Werte werden mit Leerzeichen
 * aufgefüllt, längere abgeschnitten.
 */
public class CobolString {

	private final int length;
	private String value;

	public CobolString(int length, String value) {
		this.length = length;
		setValue(value);
	}

	public int getLength() {
		return length;
	}

	public void setValue(String value) {
		String v = value == null ? "" : value;
		// Example with length 5: "ab" becomes "ab   " and "abcdefg" becomes "abcde". null becomes
		// five spaces.
		this.value = v.length() > length ? v.substring(0, length) : String.format("%-" + length + "s", v);
	}

	/**
	 * Wert ohne die auffüllenden Leerzeichen
	 */
	public String getValue() {
		// Trailing spaces that belonged to the value itself are removed as well.
		return value.stripTrailing();
	}

	@Override
	public String toString() {
		// Returns the padded value of exactly getLength() characters, as it is written to the link
		// file.
		return value;
	}
}
