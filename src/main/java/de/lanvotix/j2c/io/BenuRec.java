/*
 * Lays out a user record keyed by the three-character BENU-BENU. BENU-NAME and BENU-MA-NR have no
 * getter here but are still carried through reads.
 */
package de.lanvotix.j2c.io;

/**
 * Satz der Datei BENU: Benutzer einer Firma
 */
public class BenuRec extends CobolRecord {

	public BenuRec() {
		super("BENU-BENU", 3,
				"BENU-PASSWORT", 20,
				"BENU-ADMIN", 1,
				"BENU-NAME", 30,
				"BENU-MA-NR", -6);
	}

	public String getBenuBenu() {
		return getX("BENU-BENU");
	}

	public String getBenuPasswort() {
		return getX("BENU-PASSWORT");
	}

	public String getBenuAdmin() {
		return getX("BENU-ADMIN");
	}
}
