package de.lanvotix.j2c.io;

/**
 * Datei PPMO: Firmenverzeichnis des Systems (eine Zeile je Firma). Schlüssel: PPMO-KEY
 */
public class PpmoFile extends CobolFile<PpmoRec> {

	public PpmoFile(String fileName) {
		// The primary key is the two-digit company number PPMO-FIRMA.
		super(fileName, "PPMO-KEY", new String[] {"PPMO-FIRMA"});
	}
}
