package de.lanvotix.j2c.io;

/**
 * Datei PCT1: Sitzungen der angemeldeten Clients. Schlüssel: PCT1-KEY
 */
public class Pct1File extends CobolFile<Pct1Rec> {

	public Pct1File(String fileName) {
		// The primary key is PCT1-NR alone; set it with setPct1Nr before reading.
		super(fileName, "PCT1-KEY", new String[] {"PCT1-NR"});
	}
}
