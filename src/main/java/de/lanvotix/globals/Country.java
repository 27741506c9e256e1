package de.lanvotix.globals;

/**
 * Länder einer Anschrift (ISO 3166-1 alpha-2)
 */
public enum Country {
	/**
	 * Germany is the only country with a constant.
	 */
	DE;
}
