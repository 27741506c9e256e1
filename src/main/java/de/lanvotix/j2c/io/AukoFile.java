package de.lanvotix.j2c.io;

/**
 * Datei AUKO: Aufträge einer Firma (Auftragskopf). Schlüssel: AUKO-KEY
 */
public class AukoFile extends CobolFile<AukoRec> {

	public AukoFile(String fileName) {
		// The primary key is AUKO-NR alone.
		super(fileName, "AUKO-KEY", new String[] {"AUKO-NR"});
	}
}
