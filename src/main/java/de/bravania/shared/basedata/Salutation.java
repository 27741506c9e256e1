package de.bravania.shared.basedata;

/**
 * Anrede einer Adresse im DMS
 */
public enum Salutation {
	HERR,
	FRAU,
	FIRMA,
	UNBEKANNT
}
