package de.lanvotix.globals;

/**
 * Länder einer Anschrift (ISO 3166-1 alpha-2)
 */
public enum Country {
	DE, AT, CH, NL, BE, LU, FR, IT, DK, PL, CZ;
}
