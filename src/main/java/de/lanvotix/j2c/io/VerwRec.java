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

	public long getVerwNr() {
		return get9("VERW-NR");
	}

	public void setVerwNr(long value) throws NumberTooLongException {
		set9("VERW-NR", value);
	}

	public String getVerwFname1a() {
		return getX("VERW-FNAME1A");
	}

	public String getVerwFname1b() {
		return getX("VERW-FNAME1B");
	}

	public String getVerwStrasse() {
		return getX("VERW-STRASSE");
	}

	public String getVerwPlz() {
		return getX("VERW-PLZ");
	}

	public String getVerwOrt() {
		return getX("VERW-ORT");
	}

	public String getVerwTelefon() {
		return getX("VERW-TELEFON");
	}

	public String getVerwEmail() {
		return getX("VERW-EMAIL");
	}

	public String getVerwSteuernr() {
		return getX("VERW-STEUERNR");
	}

	public String getVerwUstid() {
		return getX("VERW-USTID");
	}

	public String getVerwFgRed() {
		return getX("VERW-FG-RED");
	}
}
