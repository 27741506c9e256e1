package de.lanvotix.j2c.io;

/**
 * Datei TPRS: Teilepreise je Hersteller. Schlüssel: TPRS-KEY
 */
public class TprsFile extends CobolFile<TprsRec> {

	public TprsFile(String fileName) {
		// The key has two fields in this order, TPRS-HC then TPRS-NR; set both before reading.
		super(fileName, "TPRS-KEY", new String[] {"TPRS-HC", "TPRS-NR"});
	}
}
