/*
 * Lays out a price record whose key is the two-character TPRS-HC together with the eight-digit
 * TPRS-NR, so both setters are needed before a keyed read.
 */
package de.lanvotix.j2c.io;

/**
 * Satz der Datei TPRS: Teilepreise je Hersteller
 */
public class TprsRec extends CobolRecord {

	public TprsRec() {
		super("TPRS-HC", 2,
				"TPRS-NR", -8,
				"TPRS-DATUM", -8,
				"TPRS-UHRZ", -8);
	}

	public String getTprsHc() {
		return getX("TPRS-HC");
	}

	/**
	 * setX strips trailing spaces and cuts the value to two characters, so "ABC" is stored as
	 * "AB", and null becomes empty.
	 */
	public void setTprsHc(String value) {
		setX("TPRS-HC", value);
	}

	public long getTprsNr() {
		return get9("TPRS-NR");
	}

	public void setTprsNr(long value) throws NumberTooLongException {
		set9("TPRS-NR", value);
	}

	public long getTprsDatum() {
		return get9("TPRS-DATUM");
	}

	public long getTprsUhrz() {
		return get9("TPRS-UHRZ");
	}
}
