package de.pridanex.core.dms;

/**
 * Art der Finanzbuchhaltung einer Firma, wie sie das DMS meldet
 */
public enum FibuType {
	NONE,
	INTERN,
	DATEV,
	EXTERN;

	/**
	 * Kennzeichen aus dem DMS (leer, I, D, E)
	 */
	public static FibuType fromCode(String code) {
		// Case and surrounding blanks are ignored. Null, blank and unknown codes give NONE.
		switch (code == null ? "" : code.trim().toUpperCase()) {
		case "I":
			return INTERN;
		case "D":
			return DATEV;
		case "E":
			return EXTERN;
		default:
			return NONE;
		}
	}
}
