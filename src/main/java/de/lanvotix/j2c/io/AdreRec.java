/*
 * Describes the layout of an address record for the CobolRecord base and reads its fields by name.
 * A negative length marks a numeric field, so ADRE-NR holds up to 8 digits. Text getters return
 * the value padded with spaces to the declared width, and numeric getters return the stored long,
 * which is 0 until a record is read. There are no setters, so values only come from reading the
 * file.
 */
package de.lanvotix.j2c.io;

/**
 * Satz der Datei ADRE: Adressen (Kunden) einer Firma
 */
public class AdreRec extends CobolRecord {

	public AdreRec() {
		// The order of this list is the order in which the fields reach the runtime through toMap.
		super("ADRE-NR", -8,
				"ADRE-ID", -12,
				"ADRE-NAME", 40,
				"ADRE-VORNAME", 40,
				"ADRE-STRASSE", 40,
				"ADRE-PLZ", 10,
				"ADRE-ORT", 40,
				"ADRE-TELEFON", 30,
				"ADRE-ANL-BED", 3,
				"ADRE-ANLDAT", -8,
				"ADRE-ANL-UHR", -8,
				"ADRE-AEN-BED", 3,
				"ADRE-AENDAT", -8,
				"ADRE-AEN-UHR", -8);
	}

	public long getAdreNr() {
		return get9("ADRE-NR");
	}

	public long getAdreId() {
		return get9("ADRE-ID");
	}

	public String getAdreName() {
		return getX("ADRE-NAME");
	}

	public String getAdreVorname() {
		return getX("ADRE-VORNAME");
	}

	public String getAdreStrasse() {
		return getX("ADRE-STRASSE");
	}

	public String getAdrePlz() {
		return getX("ADRE-PLZ");
	}

	public String getAdreOrt() {
		return getX("ADRE-ORT");
	}

	public String getAdreTelefon() {
		return getX("ADRE-TELEFON");
	}

	public String getAdreAnlBed() {
		return getX("ADRE-ANL-BED");
	}

	public long getAdreAnldat() {
		return get9("ADRE-ANLDAT");
	}

	public long getAdreAnlUhr() {
		return get9("ADRE-ANL-UHR");
	}

	public String getAdreAenBed() {
		return getX("ADRE-AEN-BED");
	}

	public long getAdreAendat() {
		return get9("ADRE-AENDAT");
	}

	public long getAdreAenUhr() {
		return get9("ADRE-AEN-UHR");
	}
}
