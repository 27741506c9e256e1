package de.lanvotix.j2c.io;

/**
 * Datei VERW: Verwaltungsdaten (Anschrift) einer Firma. Schlüssel: NR
 */
public class VerwFile extends CobolFile<VerwRec> {

	public VerwFile(String fileName) {
		// The key is named "NR", not VERW-KEY, so read needs the name "NR".
		super(fileName, "NR", new String[] {"VERW-NR"});
	}
}
