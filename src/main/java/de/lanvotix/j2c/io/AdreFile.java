package de.lanvotix.j2c.io;

/**
 * Datei ADRE: Adressen (Kunden) einer Firma. Schlüssel: ADRE-KEY (Nummer)
 */
public class AdreFile extends CobolFile<AdreRec> {

	public AdreFile(String fileName) {
		// The primary key is ADRE-NR alone, so only that field needs to be set before reading by
		// key.
		super(fileName, "ADRE-KEY", new String[] {"ADRE-NR"});
	}
}
