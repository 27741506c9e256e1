package de.pridanex.core.dms;

/**
 * Garantiemodule des DMS. Der Code ist der Modulname in der Garantie-Einstellung der Firma.
 */
public enum WarrantyModule {
	FORD_OWS("FORD-OWS");

	private final String code;

	WarrantyModule(String code) {
		this.code = code;
	}

	/**
	 * The code contains a hyphen, so compare against getCode(), not name().
	 */
	public String getCode() {
		return code;
	}
}
