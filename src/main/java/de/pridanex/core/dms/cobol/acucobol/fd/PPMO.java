/*
 * Describes one shared file whose records hold a two-digit PPMO-FIRMA number and a 40-character
 * PPMO-ANW1 text.
 */
package de.pridanex.core.dms.cobol.acucobol.fd;

import de.pridanex.core.dms.cobol.acucobol.types.CobolField;
import de.pridanex.core.dms.cobol.acucobol.types.CommonFile;

/**
 * FD des Firmenverzeichnisses PPMO (eine Zeile je Firma)
 */
public class PPMO extends CommonFile {

	public final CobolField firma = n("PPMO-FIRMA", 2);
	public final CobolField anw1 = x("PPMO-ANW1", 40);

	@Override
	public String fileName() {
		return "ppmo";
	}
}
