package de.pridanex.core.dms.cobol.iscobol.io;

import de.lanvotix.j2c.io.CobolFile;
import de.lanvotix.j2c.io.CobolRecord;

/**
 * Datei, die es je Firma gibt (Dateiname = Name in Kleinbuchstaben, "-" und Firmennummer)
 */
public class ClientFile<F extends CobolFile<R>, R extends CobolRecord> extends FileDescriptor<F, R> {

	public ClientFile(Class<F> fileClass, Class<R> recordClass, String name) {
		super(fileClass, recordClass, name);
	}

	/**
	 * The firm number is not zero-padded: ADRE for firm 12 is "adre-12".
	 */
	String getFileName(int firma) {
		return getName().toLowerCase() + "-" + firma;
	}
}
