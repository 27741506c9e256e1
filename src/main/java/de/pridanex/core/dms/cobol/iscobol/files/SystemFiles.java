package de.pridanex.core.dms.cobol.iscobol.files;

import de.pridanex.core.dms.cobol.iscobol.io.SystemFile;
import de.lanvotix.j2c.io.PpmoFile;
import de.lanvotix.j2c.io.PpmoRec;
import de.lanvotix.j2c.io.PpveFile;
import de.lanvotix.j2c.io.PpveRec;

/**
 * File names are the lowercased names, so these files are "ppmo" and "ppve".
 */
public interface SystemFiles {

	/**
	 * Dateien, die es einmal für das ganze System gibt: das Firmenverzeichnis und die Verweise der
	 * Firmen auf gemeinsame Daten
	 */
	public static final SystemFile<PpmoFile, PpmoRec> PPMO = new SystemFile<>(PpmoFile.class, PpmoRec.class, "PPMO");
	public static final SystemFile<PpveFile, PpveRec> PPVE = new SystemFile<>(PpveFile.class, PpveRec.class, "PPVE");
}
