/*
 * Stand-in der isCOBOL-Laufzeit (nicht das Produkt des Herstellers): eine Variable der LINKAGE
 * SECTION, alphanumerisch (PIC X(n)) oder numerisch (PIC 9(n)), die an ein Programm übergeben wird
 * und dessen Ergebnis aufnimmt.
 */
package com.iscobol.types;

public class CobolVar {

	private final int length;
	private final boolean numeric;
	private String value;

	public CobolVar(int length, boolean numeric) {
		this.length = length;
		this.numeric = numeric;
		this.value = numeric ? "0" : "";
	}

	public void set(String v) {
		String s = v == null ? "" : v;
		if (numeric) {
			set(s.isBlank() ? 0 : Long.parseLong(s.trim()));
		} else {
			value = s.length() > length ? s.substring(0, length) : s;
		}
	}

	public void set(long v) {
		if (!numeric) {
			set(Long.toString(v));
			return;
		}
		String s = Long.toString(Math.abs(v));
		// Wie bei MOVE gehen die führenden Stellen verloren
		if (s.length() > length) {
			s = s.substring(s.length() - length);
		}
		value = (v < 0 ? "-" : "") + s;
	}

	public boolean isNumeric() {
		return numeric;
	}

	/**
	 * Inhalt der Variablen; alphanumerisch auf die volle Länge mit Leerzeichen aufgefüllt
	 */
	public String basicToString() {
		return numeric ? value : String.format("%-" + length + "s", value);
	}

	public long toLong() {
		return numeric ? Long.parseLong(value) : Long.parseLong(value.trim());
	}

	public int toInt() {
		return (int) toLong();
	}

	/**
	 * Inhalt ohne die auffüllenden Leerzeichen
	 */
	@Override
	public String toString() {
		return value.stripTrailing();
	}
}
