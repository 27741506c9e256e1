package de.lanvotix.j2c.io;

/**
 * Satz der Datei PPMO: Firmenverzeichnis des Systems (eine Zeile je Firma)
 */
public class PpmoRec extends CobolRecord {

	public PpmoRec() {
		super("PPMO-FIRMA", -2,
				"PPMO-ADRE-NAME", 20,
				"PPMO-FILIALE", -2,
				"PPMO-INST-TS", -14,
				"PPMO-HAUPTBETR", -2,
				"PPMO-KDNR", -6,
				"PPMO-AHEL", 10,
				"PPMO-ANW1", 40,
				"PPMO-ANW2", 40);
	}

	public long getPpmoFirma() {
		return get9("PPMO-FIRMA");
	}

	public void setPpmoFirma(long value) throws NumberTooLongException {
		set9("PPMO-FIRMA", value);
	}

	public String getPpmoAdreName() {
		return getX("PPMO-ADRE-NAME");
	}

	public void setPpmoAdreName(String value) {
		setX("PPMO-ADRE-NAME", value);
	}

	public long getPpmoFiliale() {
		return get9("PPMO-FILIALE");
	}

	public void setPpmoFiliale(long value) throws NumberTooLongException {
		set9("PPMO-FILIALE", value);
	}

	public long getPpmoInstTs() {
		return get9("PPMO-INST-TS");
	}

	public void setPpmoInstTs(long value) throws NumberTooLongException {
		set9("PPMO-INST-TS", value);
	}

	public long getPpmoHauptbetr() {
		return get9("PPMO-HAUPTBETR");
	}

	public void setPpmoHauptbetr(long value) throws NumberTooLongException {
		set9("PPMO-HAUPTBETR", value);
	}

	public long getPpmoKdnr() {
		return get9("PPMO-KDNR");
	}

	public void setPpmoKdnr(long value) throws NumberTooLongException {
		set9("PPMO-KDNR", value);
	}

	public String getPpmoAhel() {
		return getX("PPMO-AHEL");
	}

	public void setPpmoAhel(String value) {
		setX("PPMO-AHEL", value);
	}

	public String getPpmoAnw1() {
		return getX("PPMO-ANW1");
	}

	public void setPpmoAnw1(String value) {
		setX("PPMO-ANW1", value);
	}

	public String getPpmoAnw2() {
		return getX("PPMO-ANW2");
	}

	public void setPpmoAnw2(String value) {
		setX("PPMO-ANW2", value);
	}
}
