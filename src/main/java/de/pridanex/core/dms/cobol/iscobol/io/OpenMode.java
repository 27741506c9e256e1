/*
 * Maps each COBOL open mode to the code string that FileFactory passes to CobolFile.open.
 */
package de.pridanex.core.dms.cobol.iscobol.io;

/**
 * Öffnungsmodus einer COBOL-Datei
 */
public enum OpenMode {
	INPUT("I"),
	OUTPUT("O"),
	I_O("IO"),
	EXTEND("E");

	private final String code;

	OpenMode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
