/*
 * Lays out a login log record with a six-digit key, user codes, an 8-digit date, a two-digit
 * company and one-character flags. setPctlNr is the only setter, so only the key can be set from
 * Java before a read or start. Every other value comes from the file.
 */
package de.lanvotix.j2c.io;

/**
 * Satz der Datei PCTL: Protokoll der Anmeldungen
 */
public class PctlRec extends CobolRecord {

	public PctlRec() {
		super("PCTL-NR", -6,
				"PCTL-BNC", 3,
				"PCTL-BED", 3,
				"PCTL-DATUM", -8,
				"PCTL-FIRMA", -2,
				"PCTL-PASSWORT", 20,
				"PCTL-USERID", 20,
				"PCTL-STATION", 20,
				"PCTL-MEHRFIRM", 1,
				"PCTL-NTADMIN", 1,
				"PCTL-BILD-NR", -4);
	}

	public long getPctlNr() {
		return get9("PCTL-NR");
	}

	/**
	 * Values below 0 or above 999999 are rejected before they reach the runtime.
	 */
	public void setPctlNr(long value) throws NumberTooLongException {
		set9("PCTL-NR", value);
	}

	public String getPctlBnc() {
		return getX("PCTL-BNC");
	}

	public String getPctlBed() {
		return getX("PCTL-BED");
	}

	public long getPctlDatum() {
		return get9("PCTL-DATUM");
	}

	public long getPctlFirma() {
		return get9("PCTL-FIRMA");
	}

	public String getPctlPasswort() {
		return getX("PCTL-PASSWORT");
	}

	public String getPctlUserid() {
		return getX("PCTL-USERID");
	}

	public String getPctlStation() {
		return getX("PCTL-STATION");
	}

	/**
	 * One-character flags come back padded, so an unset flag reads as a single space rather than
	 * as an empty string.
	 */
	public String getPctlMehrfirm() {
		return getX("PCTL-MEHRFIRM");
	}

	public String getPctlNtadmin() {
		return getX("PCTL-NTADMIN");
	}

	public long getPctlBildNr() {
		return get9("PCTL-BILD-NR");
	}
}
