package de.lanvotix.globals;

/**
 * Hersteller (Marken), mit denen das DMS arbeitet
 */
public enum Brand {

	/**
	 * Names can contain non-ASCII letters, as in Citroën. internalKey is always two plain letters.
	 */
	CITROEN("Citroën", "CI"),
	FORD("Ford", "FO"),
	HYUNDAI("Hyundai", "HY"),
	KIA("Kia", "KI"),
	OPEL("Opel", "OP"),
	PEUGEOT("Peugeot", "PE"),
	SEAT("Seat", "SE");

	private final String name;
	/** Interne Kennung des Herstellers im DMS ("interne-kennung") */
	private final String internalKey;

	private Brand(String name, String internalKey) {
		this.name = name;
		this.internalKey = internalKey;
	}

	public String getName() {
		return name;
	}

	public String getInternalKey() {
		return internalKey;
	}
}
