/*
 * Describes the per-company order record whose fields EntityUtils copies into Auko. It has no key
 * class; ACUCobolFileIOProxy forms the entity key from the company and AUKO-NR.
 */
package de.pridanex.core.dms.cobol.acucobol.fd;

import de.pridanex.core.dms.cobol.acucobol.types.CobolField;
import de.pridanex.core.dms.cobol.acucobol.types.CompanyFile;

/**
 * FD der Auftragsdatei AUKO (Werkstattaufträge je Firma)
 */
public class AUKO extends CompanyFile {

	public final CobolField nr = n("AUKO-NR", 8);
	public final CobolField kdnr = n("AUKO-KDNR", 8);
	public final CobolField kennz = x("AUKO-KENNZ", 12);
	public final CobolField status = x("AUKO-STATUS", 1);
	public final CobolField anlBed = x("AUKO-ANL-BED", 3);
	public final CobolField anlDat = n("AUKO-ANL-DAT", 8);
	public final CobolField anlUhr = n("AUKO-ANL-UHR", 8);
	public final CobolField aenBed = x("AUKO-AEN-BED", 3);
	public final CobolField aenDat = n("AUKO-AEN-DAT", 8);
	public final CobolField aenUhr = n("AUKO-AEN-UHR", 8);

	@Override
	public String fileName(int firma) {
		return "auko-" + firma;
	}
}
