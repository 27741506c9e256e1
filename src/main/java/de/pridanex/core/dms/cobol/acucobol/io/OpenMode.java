package de.pridanex.core.dms.cobol.acucobol.io;

/**
 * Öffnungsmodus einer COBOL-Datei der ACU-Laufzeit
 */
public enum OpenMode {
	INPUT,
	OUTPUT,
	/**
	 * I_O opens for reading and rewriting; EXTEND appends to an existing file.
	 */
	I_O,
	EXTEND
}
