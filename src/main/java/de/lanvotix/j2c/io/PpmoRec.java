/*
 * Lays out one company entry keyed by the two-digit PPMO-FIRMA, with branch, installation
 * timestamp, main operation and customer numbers, plus text fields. There are no setters, so every
 * value comes from reading the file.
 */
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

	public String getPpmoAdreName() {
		return getX("PPMO-ADRE-NAME");
	}

	public long getPpmoFiliale() {
		return get9("PPMO-FILIALE");
	}

	/**
	 * The 14-digit timestamp fits in a long, whose largest value has 19 digits.
	 */
	public long getPpmoInstTs() {
		return get9("PPMO-INST-TS");
	}

	public long getPpmoHauptbetr() {
		return get9("PPMO-HAUPTBETR");
	}

	public long getPpmoKdnr() {
		return get9("PPMO-KDNR");
	}

	public String getPpmoAhel() {
		return getX("PPMO-AHEL");
	}

	public String getPpmoAnw1() {
		return getX("PPMO-ANW1");
	}

	public String getPpmoAnw2() {
		return getX("PPMO-ANW2");
	}
}
