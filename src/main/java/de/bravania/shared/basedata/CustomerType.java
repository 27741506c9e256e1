package de.bravania.shared.basedata;

/**
 * Kundenart im DMS
 */
public enum CustomerType {
	PRIVAT,
	GESCHAEFT
}
