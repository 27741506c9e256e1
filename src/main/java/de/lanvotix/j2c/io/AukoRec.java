/*
 * Lays out an order header record: key number, customer number, marker, one-character status, and
 * creation and change stamps, with negative lengths marking numeric fields. Text getters pad to
 * the declared width, so getAukoStatus always returns exactly one character, a space when the
 * field is empty.
 */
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

	public long getAukoKdnr() {
		return get9("AUKO-KDNR");
	}

	public String getAukoKennz() {
		return getX("AUKO-KENNZ");
	}

	public String getAukoStatus() {
		return getX("AUKO-STATUS");
	}

	public String getAukoAnlBed() {
		return getX("AUKO-ANL-BED");
	}

	public long getAukoAnlDat() {
		return get9("AUKO-ANL-DAT");
	}

	public long getAukoAnlUhr() {
		return get9("AUKO-ANL-UHR");
	}

	public String getAukoAenBed() {
		return getX("AUKO-AEN-BED");
	}

	public long getAukoAenDat() {
		return get9("AUKO-AEN-DAT");
	}

	public long getAukoAenUhr() {
		return get9("AUKO-AEN-UHR");
	}
}
