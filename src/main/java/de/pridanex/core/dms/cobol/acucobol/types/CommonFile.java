package de.pridanex.core.dms.cobol.acucobol.types;

/**
 * Satz einer Datei, die es einmal für alle Firmen gibt
 */
public abstract class CommonFile extends CobolStructure {

	/**
	 * Dateiname im Datenverzeichnis
	 */
	public abstract String fileName();
}
