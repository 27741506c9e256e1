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

	public void setPctlNr(long value) throws NumberTooLongException {
		set9("PCTL-NR", value);
	}

	public String getPctlBnc() {
		return getX("PCTL-BNC");
	}

	public void setPctlBnc(String value) {
		setX("PCTL-BNC", value);
	}

	public String getPctlBed() {
		return getX("PCTL-BED");
	}

	public void setPctlBed(String value) {
		setX("PCTL-BED", value);
	}

	public long getPctlDatum() {
		return get9("PCTL-DATUM");
	}

	public void setPctlDatum(long value) throws NumberTooLongException {
		set9("PCTL-DATUM", value);
	}

	public long getPctlFirma() {
		return get9("PCTL-FIRMA");
	}

	public void setPctlFirma(long value) throws NumberTooLongException {
		set9("PCTL-FIRMA", value);
	}

	public String getPctlPasswort() {
		return getX("PCTL-PASSWORT");
	}

	public void setPctlPasswort(String value) {
		setX("PCTL-PASSWORT", value);
	}

	public String getPctlUserid() {
		return getX("PCTL-USERID");
	}

	public void setPctlUserid(String value) {
		setX("PCTL-USERID", value);
	}

	public String getPctlStation() {
		return getX("PCTL-STATION");
	}

	public void setPctlStation(String value) {
		setX("PCTL-STATION", value);
	}

	public String getPctlMehrfirm() {
		return getX("PCTL-MEHRFIRM");
	}

	public void setPctlMehrfirm(String value) {
		setX("PCTL-MEHRFIRM", value);
	}

	public String getPctlNtadmin() {
		return getX("PCTL-NTADMIN");
	}

	public void setPctlNtadmin(String value) {
		setX("PCTL-NTADMIN", value);
	}

	public long getPctlBildNr() {
		return get9("PCTL-BILD-NR");
	}

	public void setPctlBildNr(long value) throws NumberTooLongException {
		set9("PCTL-BILD-NR", value);
	}
}
