package de.pridanex.core.dms;

import de.pridanex.core.dms.cobol.CobolRuntimeException;

/**
 * Direkter Zugriff auf die Dateien des DMS. Gleicht die Tabellen der Datenbank mit den
 * COBOL-Dateien ab.
 */
public interface FileIOProxy {

	/**
	 * Gleicht die Tabelle der Aufträge (Auko) mit den AUKO-Dateien aller Firmen ab
	 */
	void refreshAukoTable() throws CobolRuntimeException;

	/**
	 * Gleicht die Tabelle der Adressen (Adre) mit den ADRE-Dateien aller Firmen ab
	 */
	void refreshAdreTable() throws CobolRuntimeException;
}
