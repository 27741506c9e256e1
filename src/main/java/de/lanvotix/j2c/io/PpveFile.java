package de.lanvotix.j2c.io;

/**
 * Datei PPVE: Verweise einer Firma auf die Daten einer anderen Firma. Schlüssel: PPVE-KEY
 */
public class PpveFile extends CobolFile<PpveRec> {

	public PpveFile(String fileName) {
		// The primary key is PPVE-FIRMA, set through setPpveFirma.
		super(fileName, "PPVE-KEY", new String[] {"PPVE-FIRMA"});
	}
}
