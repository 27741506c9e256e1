package de.lanvotix.cobol;

import java.nio.charset.Charset;

/**
 * Hilfen zum Lesen von Feldern aus Exportdateien des COBOL-DMS. Felder sind mit Leerzeichen
 * aufgefüllt; Sonderzeichen sind mit '\' maskiert: "\p" = '|', "\n" = Zeilenumbruch, "\r" =
 * Wagenrücklauf, "\\" = '\'.
 */
public final class CobolUtils {

	/** Zeichensatz der Datendateien des DMS */
	public static final Charset DATA_CHARSET = Charset.forName("ISO-8859-15");

	/** Anforderung an den Inhalt eines Feldes */
	public enum FieldCharakteristic {
		/** Das Feld muss einen Inhalt haben */
		NON_EMPTY,
		/** Ein leeres Feld wird als <code>null</code> geliefert */
		NULL
	}

	/** Ein Feld erfüllt nicht die Anforderung an seinen Inhalt */
	public static class TransformationException extends Exception {

		private static final long serialVersionUID = 1L;

		public TransformationException(String message) {
			super(message);
		}
	}

	private CobolUtils() {
	}

	/**
	 * Entfernt führende und folgende Leerzeichen und hebt die Maskierung auf
	 *
	 * @return der Inhalt oder <code>null</code> bei <code>null</code>
	 */
	public static String trimAndUnescape(String value) {
		if (value == null)
			return null;
		// Trimming happens before unescaping, so an escaped line break at the end survives. For
		// example, "ab\n  " becomes "ab" plus a line break.
		String s = value.trim();
		// Without a backslash there is nothing to unescape.
		if (s.indexOf('\\') < 0)
			return s;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A single trailing backslash has no next character and is kept as is.
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				switch (n) {
				case 'p' -> sb.append('|');
				case 'n' -> sb.append('\n');
				case 'r' -> sb.append('\r');
				case '\\' -> sb.append('\\');
				// Unknown escapes keep both characters, so "\x" stays "\x".
				default -> sb.append(c).append(n);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Wie {@link #trimAndUnescape(String)}, prüft aber den Inhalt des Feldes
	 *
	 * @param fieldName Name des Feldes für die Fehlermeldung
	 * @throws TransformationException wenn ein Feld mit {@link FieldCharakteristic#NON_EMPTY} leer ist
	 */
	public static String trimAndUnescape(String fieldName, String value, FieldCharakteristic characteristic) throws TransformationException {
		String s = trimAndUnescape(value);
		// A blank field counts as empty, because trimming turns "   " into "".
		if (s == null || s.isEmpty()) {
			if (characteristic == FieldCharakteristic.NON_EMPTY)
				throw new TransformationException("Das Feld '" + fieldName + "' darf nicht leer sein");
			return null;
		}
		return s;
	}
}
