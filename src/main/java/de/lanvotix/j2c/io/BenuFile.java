package de.lanvotix.j2c.io;

/**
 * Datei BENU: Benutzer einer Firma. Schlüssel: BENU-KEY
 */
public class BenuFile extends CobolFile<BenuRec> {

	public BenuFile(String fileName) {
		// The key is the three-character user code BENU-BENU, the same width as the user code
		// passed to LOGIN.
		super(fileName, "BENU-KEY", new String[] {"BENU-BENU"});
	}
}
