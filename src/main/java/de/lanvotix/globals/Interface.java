package de.lanvotix.globals;

/**
 * Schnittstellen (Interfaces) des DMS mit ihrer Nummer; die Nummer wird z.B. in der Datenbank zu
 * Dateien und Einstellungen gespeichert.
 */
public enum Interface {

	ID0097(97),
	ID0151(151),
	ID0157(157),
	ID0249(249),
	ID0256(256),
	ID0262(262),
	ID0264(264),
	ID0294(294),
	ID0361(361),
	ID0364(364),
	ID0425(425),
	ID0428(428),
	ID0429(429),
	ID0431(431),
	ID0436(436),
	ID0439(439),
	ID0444(444),
	ID0449(449),
	ID0450(450),
	ID0452(452),
	ID0455(455);

	/**
	 * Stored data refers to this number, not to the ordinal, so entries may be reordered but their
	 * numbers must stay unchanged.
	 */
	private final int id;

	private Interface(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
