package de.lanvotix.j2c.io;

/**
 * Datei PCTL: Protokoll der Anmeldungen. Schlüssel: PCTL-KEY
 */
public class PctlFile extends CobolFile<PctlRec> {

	public PctlFile(String fileName) {
		// The primary key is PCTL-NR alone; set it with setPctlNr before reading.
		super(fileName, "PCTL-KEY", new String[] {"PCTL-NR"});
	}
}
