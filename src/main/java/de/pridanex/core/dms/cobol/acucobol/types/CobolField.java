/*
 * Holds one COBOL field value as text and keeps it within its size: alphanumeric values are cut to
 * the length, and numeric values keep their last digits. The numeric getters and setters all go
 * through getLong and setLong.
 */
package de.pridanex.core.dms.cobol.acucobol.types;

/**
 * Feld eines COBOL-Satzes: alphanumerisch (PIC X(n)) oder numerisch (PIC 9(n))
 */
public class CobolField {

	private final int length;
	private final boolean numeric;
	private String value;

	CobolField(int length, boolean numeric) {
		this.length = length;
		this.numeric = numeric;
		// New fields read as 0 or empty, the same values fromMap gives for a missing name.
		this.value = numeric ? "0" : "";
	}

	public String getString() {
		return value;
	}

	public void setString(String value) {
		String v = value == null ? "" : value.stripTrailing();
		if (numeric) {
			// Blank text counts as 0; other text is stripped and parsed, and non-digit text throws
			// NumberFormatException.
			setLong(v.isBlank() ? 0 : Long.parseLong(v.strip()));
		} else {
			this.value = v.length() > length ? v.substring(0, length) : v;
		}
	}

	public long getLong() {
		return value.isBlank() ? 0 : Long.parseLong(value.strip());
	}

	public void setLong(long value) {
		String s = Long.toString(value);
		// Overflow keeps the rightmost characters, so 123456789 in an eight-digit field becomes
		// 23456789.
		this.value = s.length() > length ? s.substring(s.length() - length) : s;
	}

	public int getInt() {
		return (int) getLong();
	}

	public void setInt(int value) {
		setLong(value);
	}

	public short getShort() {
		return (short) getLong();
	}

	public void setShort(short value) {
		setLong(value);
	}
}
