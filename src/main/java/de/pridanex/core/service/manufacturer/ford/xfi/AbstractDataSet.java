package de.pridanex.core.service.manufacturer.ford.xfi;

/**
 * Basis der Datensätze, die das DMS für XFI-Schnittstellen zeilenweise liefert. Jede Zeile beginnt
 * mit der Satzart, getrennt durch "|".
 */
public abstract class AbstractDataSet {

	/**
	 * @return Satzart der Zeile (Text vor dem ersten "|", ohne Leerzeichen) oder <code>null</code>
	 *         für eine fehlende Zeile
	 */
	public static String getSatzart(String line) {
		if (line == null) {
			return null;
		}
		int separator = line.indexOf('|');
		// Example: "K01 |abc" gives "K01". A line without "|" yields the whole trimmed line, and
		// an empty line an empty string.
		return (separator < 0 ? line : line.substring(0, separator)).trim();
	}
}
