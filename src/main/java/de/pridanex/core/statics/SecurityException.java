package de.pridanex.core.statics;

/**
 * Der aktuelle Benutzer darf die angeforderte Aktion nicht ausführen.
 */
public class SecurityException extends RuntimeException {

	/**
	 * Unchecked, and it has the same simple name as java.lang.SecurityException, so the import
	 * decides which one is meant.
	 */
	private static final long serialVersionUID = 1L;

	public SecurityException(String message) {
		super(message);
	}
}
