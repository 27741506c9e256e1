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

	public void setBenuBenu(String value) {
		setX("BENU-BENU", value);
	}

	public String getBenuPasswort() {
		return getX("BENU-PASSWORT");
	}

	public void setBenuPasswort(String value) {
		setX("BENU-PASSWORT", value);
	}

	public String getBenuAdmin() {
		return getX("BENU-ADMIN");
	}

	public void setBenuAdmin(String value) {
		setX("BENU-ADMIN", value);
	}

	public String getBenuName() {
		return getX("BENU-NAME");
	}

	public void setBenuName(String value) {
		setX("BENU-NAME", value);
	}

	public long getBenuMaNr() {
		return get9("BENU-MA-NR");
	}

	public void setBenuMaNr(long value) throws NumberTooLongException {
		set9("BENU-MA-NR", value);
	}
}
