/*
 * Describes the per-company address record as COBOL fields in record order, with its key in PK, so
 * that CobolStructure's name-to-value map can fill it.
 */
package de.pridanex.core.dms.cobol.acucobol.fd;

import de.pridanex.core.dms.cobol.acucobol.types.CobolField;
import de.pridanex.core.dms.cobol.acucobol.types.CobolStructure;
import de.pridanex.core.dms.cobol.acucobol.types.CompanyFile;

/**
 * FD der Adressdatei ADRE (Kunden je Firma)
 */
public class ADRE extends CompanyFile {

	/**
	 * Primärschlüssel: Nummer
	 */
	public static class PK extends CobolStructure {
		/**
		 * Same name and size as the record's ADRE-NR, so a key from BuildKey lines up with the
		 * record field.
		 */
		public final CobolField nr = n("ADRE-NR", 8);

		public static PK BuildKey() {
			return new PK();
		}
	}

	/**
	 * Eight-digit address number; id is a separate twelve-digit value that fillAdreFromADRE
	 * requires to be non-zero.
	 */
	public final CobolField nr = n("ADRE-NR", 8);
	public final CobolField id = n("ADRE-ID", 12);
	public final CobolField name = x("ADRE-NAME", 40);
	public final CobolField vorname = x("ADRE-VORNAME", 40);
	public final CobolField strasse = x("ADRE-STRASSE", 40);
	public final CobolField plz = x("ADRE-PLZ", 10);
	public final CobolField ort = x("ADRE-ORT", 40);
	public final CobolField telefon = x("ADRE-TELEFON", 30);
	public final CobolField anlBed = x("ADRE-ANL-BED", 3);
	public final CobolField anldat = n("ADRE-ANLDAT", 8);
	public final CobolField anlUhr = n("ADRE-ANL-UHR", 8);
	public final CobolField aenBed = x("ADRE-AEN-BED", 3);
	public final CobolField aendat = n("ADRE-AENDAT", 8);
	public final CobolField aenUhr = n("ADRE-AEN-UHR", 8);

	@Override
	public String fileName(int firma) {
		return "adre-" + firma;
	}
}
