package de.pridanex.core.dms.cobol.acucobol.types;

/**
 * Satz einer Datei, die es je Firma gibt
 */
public abstract class CompanyFile extends CobolStructure {

	/**
	 * Dateiname der Firma im Datenverzeichnis
	 */
	public abstract String fileName(int firma);
}
