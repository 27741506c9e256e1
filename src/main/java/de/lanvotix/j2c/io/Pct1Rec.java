/*
 * Lays out a client session record keyed by a six-digit number. setPct1Nr fills the key before a
 * read and throws NumberTooLongException for a negative value or one with more than six digits,
 * such as 1000000.
 */
package de.lanvotix.j2c.io;

/**
 * Satz der Datei PCT1: Sitzungen der angemeldeten Clients
 */
public class Pct1Rec extends CobolRecord {

	public Pct1Rec() {
		super("PCT1-NR", -6,
				"PCT1-SESSION", 20,
				"PCT1-PORT", 5);
	}

	public long getPct1Nr() {
		return get9("PCT1-NR");
	}

	public void setPct1Nr(long value) throws NumberTooLongException {
		set9("PCT1-NR", value);
	}

	public String getPct1Session() {
		return getX("PCT1-SESSION");
	}

	public String getPct1Port() {
		return getX("PCT1-PORT");
	}
}
