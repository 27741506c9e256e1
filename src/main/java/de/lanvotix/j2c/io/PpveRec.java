package de.lanvotix.j2c.io;

/**
 * Satz der Datei PPVE: Verweise einer Firma auf die Daten einer anderen Firma
 */
public class PpveRec extends CobolRecord {

	public PpveRec() {
		// PPVE-FIRMA and PPVE-AUS-FIRMA have two digits each, so setPpveFirma rejects values above
		// 99.
		super("PPVE-FIRMA", -2,
				"PPVE-AUS-FIRMA", -2,
				"PPVE-GEMEINSAM", 20);
	}

	public void setPpveFirma(long value) throws NumberTooLongException {
		set9("PPVE-FIRMA", value);
	}

	public long getPpveAusFirma() {
		return get9("PPVE-AUS-FIRMA");
	}

	/**
	 * Kennzeichen "j" je Datenart (Zeile der Verweistabelle), ein Zeichen je Zeile
	 */
	public String[] getPpveGemeinsam() {
		// getX pads to 20, so the result always has 20 entries, and unset positions are " ".
		String v = getX("PPVE-GEMEINSAM");
		String[] result = new String[v.length()];
		for (int i = 0; i < v.length(); i++) {
			result[i] = v.substring(i, i + 1);
		}
		return result;
	}
}
