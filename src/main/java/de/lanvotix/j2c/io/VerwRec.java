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

	public void setVerwFname1a(String value) {
		setX("VERW-FNAME1A", value);
	}

	public String getVerwFname1b() {
		return getX("VERW-FNAME1B");
	}

	public void setVerwFname1b(String value) {
		setX("VERW-FNAME1B", value);
	}

	public String getVerwStrasse() {
		return getX("VERW-STRASSE");
	}

	public void setVerwStrasse(String value) {
		setX("VERW-STRASSE", value);
	}

	public String getVerwPlz() {
		return getX("VERW-PLZ");
	}

	public void setVerwPlz(String value) {
		setX("VERW-PLZ", value);
	}

	public String getVerwOrt() {
		return getX("VERW-ORT");
	}

	public void setVerwOrt(String value) {
		setX("VERW-ORT", value);
	}

	public String getVerwTelefon() {
		return getX("VERW-TELEFON");
	}

	public void setVerwTelefon(String value) {
		setX("VERW-TELEFON", value);
	}

	public String getVerwEmail() {
		return getX("VERW-EMAIL");
	}

	public void setVerwEmail(String value) {
		setX("VERW-EMAIL", value);
	}

	public String getVerwSteuernr() {
		return getX("VERW-STEUERNR");
	}

	public void setVerwSteuernr(String value) {
		setX("VERW-STEUERNR", value);
	}

	public String getVerwUstid() {
		return getX("VERW-USTID");
	}

	public void setVerwUstid(String value) {
		setX("VERW-USTID", value);
	}

	public String getVerwFgRed() {
		return getX("VERW-FG-RED");
	}

	public void setVerwFgRed(String value) {
		setX("VERW-FG-RED", value);
	}
}
