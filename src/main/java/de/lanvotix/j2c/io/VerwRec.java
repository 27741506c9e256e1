/*
 * Lays out a company's administrative data keyed by the four-digit VERW-NR.
 */
package de.lanvotix.j2c.io;

/**
 * Satz der Datei VERW: Verwaltungsdaten (Anschrift) einer Firma
 */
public class VerwRec extends CobolRecord {

	public VerwRec() {
		super("VERW-NR", -4,
				"VERW-FNAME1A", 40,
				"VERW-FNAME1B", 40,
				"VERW-STRASSE", 40,
				"VERW-PLZ", 10,
				"VERW-ORT", 40,
				"VERW-TELEFON", 30,
				"VERW-EMAIL", 60,
				"VERW-STEUERNR", 20,
				"VERW-USTID", 20,
				"VERW-FG-RED", 1);
	}

	/**
	 * Set this key before a read. A value below 0 or above 9999 throws NumberTooLongException.
	 */
	public void setVerwNr(long value) throws NumberTooLongException {
		set9("VERW-NR", value);
	}

	public String getVerwFname1a() {
		return getX("VERW-FNAME1A");
	}

	public String getVerwPlz() {
		return getX("VERW-PLZ");
	}

	public String getVerwOrt() {
		return getX("VERW-ORT");
	}

	/**
	 * One-character flag that reads back as a space when it is empty.
	 */
	public String getVerwFgRed() {
		return getX("VERW-FG-RED");
	}
}
