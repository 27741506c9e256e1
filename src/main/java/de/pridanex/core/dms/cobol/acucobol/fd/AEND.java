/*
 * Describes the change log record that all companies share, keyed by AEND-ART, company number
 * AEND-FN and a 40-character record key, with a date, a time and two further text fields.
 */
package de.pridanex.core.dms.cobol.acucobol.fd;

import de.pridanex.core.dms.cobol.acucobol.types.CobolField;
import de.pridanex.core.dms.cobol.acucobol.types.CobolStructure;
import de.pridanex.core.dms.cobol.acucobol.types.CommonFile;

/**
 * FD der Änderungsprotokolldatei AEND: letzte Änderung je Satz (Art, Firma, Satzschlüssel)
 */
public class AEND extends CommonFile {

	/**
	 * Primärschlüssel: Art, Firma, Satzschlüssel
	 */
	public static class PK extends CobolStructure {
		/**
		 * These mirror the first three record fields in name and size, so a key built here matches
		 * the record's leading fields.
		 */
		public final CobolField art = x("AEND-ART", 4);
		public final CobolField fn = n("AEND-FN", 2);
		public final CobolField satzKey = x("AEND-SATZ-KEY", 40);

		public static PK BuildKey() {
			return new PK();
		}
	}

	public final CobolField art = x("AEND-ART", 4);
	public final CobolField fn = n("AEND-FN", 2);
	public final CobolField satzKey = x("AEND-SATZ-KEY", 40);
	public final CobolField tsDate = n("AEND-TS-DATE", 8);
	public final CobolField tsTime = n("AEND-TS-TIME", 8);
	public final CobolField bed = x("AEND-BED", 3);
	public final CobolField letzteAktion = x("AEND-LETZTE-AKTION", 20);

	@Override
	public String fileName() {
		return "aend";
	}
}
