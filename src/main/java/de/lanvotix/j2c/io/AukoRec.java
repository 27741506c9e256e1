package de.lanvotix.j2c.io;

/**
 * Satz der Datei AUKO: Aufträge einer Firma (Auftragskopf)
 */
public class AukoRec extends CobolRecord {

	public AukoRec() {
		super("AUKO-NR", -8,
				"AUKO-KDNR", -8,
				"AUKO-KENNZ", 12,
				"AUKO-STATUS", 1,
				"AUKO-ANL-BED", 3,
				"AUKO-ANL-DAT", -8,
				"AUKO-ANL-UHR", -8,
				"AUKO-AEN-BED", 3,
				"AUKO-AEN-DAT", -8,
				"AUKO-AEN-UHR", -8);
	}

	public long getAukoNr() {
		return get9("AUKO-NR");
	}

	public void setAukoNr(long value) throws NumberTooLongException {
		set9("AUKO-NR", value);
	}

	public long getAukoKdnr() {
		return get9("AUKO-KDNR");
	}

	public void setAukoKdnr(long value) throws NumberTooLongException {
		set9("AUKO-KDNR", value);
	}

	public String getAukoKennz() {
		return getX("AUKO-KENNZ");
	}

	public void setAukoKennz(String value) {
		setX("AUKO-KENNZ", value);
	}

	public String getAukoStatus() {
		return getX("AUKO-STATUS");
	}

	public void setAukoStatus(String value) {
		setX("AUKO-STATUS", value);
	}

	public String getAukoAnlBed() {
		return getX("AUKO-ANL-BED");
	}

	public void setAukoAnlBed(String value) {
		setX("AUKO-ANL-BED", value);
	}

	public long getAukoAnlDat() {
		return get9("AUKO-ANL-DAT");
	}

	public void setAukoAnlDat(long value) throws NumberTooLongException {
		set9("AUKO-ANL-DAT", value);
	}

	public long getAukoAnlUhr() {
		return get9("AUKO-ANL-UHR");
	}

	public void setAukoAnlUhr(long value) throws NumberTooLongException {
		set9("AUKO-ANL-UHR", value);
	}

	public String getAukoAenBed() {
		return getX("AUKO-AEN-BED");
	}

	public void setAukoAenBed(String value) {
		setX("AUKO-AEN-BED", value);
	}

	public long getAukoAenDat() {
		return get9("AUKO-AEN-DAT");
	}

	public void setAukoAenDat(long value) throws NumberTooLongException {
		set9("AUKO-AEN-DAT", value);
	}

	public long getAukoAenUhr() {
		return get9("AUKO-AEN-UHR");
	}

	public void setAukoAenUhr(long value) throws NumberTooLongException {
		set9("AUKO-AEN-UHR", value);
	}
}
