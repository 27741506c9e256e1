package de.pridanex.core.dms.cobol.iscobol.io;

import de.lanvotix.j2c.io.CobolFile;
import de.lanvotix.j2c.io.CobolRecord;

/**
 * Datei, die es einmal für das ganze System gibt (Dateiname = Name in Kleinbuchstaben)
 */
public class SystemFile<F extends CobolFile<R>, R extends CobolRecord> extends FileDescriptor<F, R> {

	public SystemFile(Class<F> fileClass, Class<R> recordClass, String name) {
		super(fileClass, recordClass, name);
	}

	/**
	 * No firm suffix is added: PPMO becomes "ppmo", unlike ClientFile names.
	 */
	String getFileName() {
		return getName().toLowerCase();
	}
}
