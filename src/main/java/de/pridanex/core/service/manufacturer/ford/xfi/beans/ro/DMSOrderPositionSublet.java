/*
 * Parses one pipe-separated sublet line into a DMSOrderPositionSublet. It fills the shared
 * position fields from the superclass, plus a misc type, a number and a workshop code. The static
 * parse validates the field count and the optional marker, then reads ten fields in order through
 * CobolUtils.trimAndUnescape and converts the numeric and timestamp fields. Callers attach the
 * resulting objects to a labor position with DMSOrderPositionLabor.addDMSOrderSublet.
 */
package de.pridanex.core.service.manufacturer.ford.xfi.beans.ro;

import de.pridanex.core.service.manufacturer.ford.xfi.DMSFormatException;
import de.pridanex.core.utils.DateUtils;
import de.lanvotix.cobol.CobolUtils;
import de.lanvotix.cobol.CobolUtils.FieldCharakteristic;
import de.lanvotix.cobol.CobolUtils.TransformationException;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.Objects;

public class DMSOrderPositionSublet extends AbstractDMSOrderPosition {

	/**
	 * @param line
	 *            Datenzeile, z.b. direkt aus der FFXFi-Datei
	 * @return DMSOrderPositionSublet
	 * @throws DMSFormatException
	 */
	public static DMSOrderPositionSublet parse(String line) throws DMSFormatException {
		// Any first-field value is accepted because no marker is expected.
		return parse(line, null);
	}

	/**
	 * @param line
	 *            Datenzeile, z.b. direkt aus der FFXFi-Datei
	 * @param headerName
	 *            Datentypkennzeichen, z.b. "KDHE", z.b. direkt aus der FFXFi-Datei
	 * @return DMSOrderPositionSublet
	 * @throws DMSFormatException
	 */
	public static DMSOrderPositionSublet parse(String line, String headerName) throws DMSFormatException {
		Objects.requireNonNull(line, "Die übermittelten Daten waren leer");
		// The marker plus nine fields; trailing empty fields count, because of limit -1 in the
		// split.
		final int cols = 10;

		/*
		 * Splitten, Felder rudimentär prüfen
		 */
		String[] values = line.split("\\|", -1);

		if (values.length != cols) {
			throw new DMSFormatException(
					MessageFormat.format("Falsche Anzahl Datenfelder. Erwartet: {0}, Tatsächlich: {1}", cols, values.length));
		}

		/*
		 * Felder parsen
		 */
		DMSOrderPositionSublet entity = new DMSOrderPositionSublet();

		try {
			String s = null;
			int col = 0;// laufende Feldnummer

			/* Modell:
				HEADER;C61SUBLET-JOBNR;C61SUBLET-SEQNR;C61SUBLET-JOBTYP;C61SUBLET-MISCTYP;C61SUBLET-NR;C61SUBLET-NAME;C61SUBLET-VK;TBA;C61LABOR-WSCODE;\n
			*/

			s = CobolUtils.trimAndUnescape("HEADER", values[col++], FieldCharakteristic.NON_EMPTY);
			// The check is exact and case-sensitive, and it runs only for a non-null headerName.
			if (headerName != null && !headerName.equals(s)) {
				throw new DMSFormatException(
						MessageFormat.format("Falsche Datentypmarkierung. Erwartet: {0}, Tatsächlich: {1}", headerName, s));
			}

			s = CobolUtils.trimAndUnescape("C61SUBLET-JOBNR", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				entity.jobNr = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new DMSFormatException("Inhalt von 'C61SUBLET-JOBNR' war nicht numerisch: " + s, e);
			}

			s = CobolUtils.trimAndUnescape("C61SUBLET-SEQNR", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				entity.sequenceNr = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new DMSFormatException("Inhalt von 'C61SUBLET-SEQNR' war nicht numerisch: " + s, e);
			}

			// A multi-character job type is cut down to its first character.
			entity.jobType = CobolUtils.trimAndUnescape("C61SUBLET-JOBTYP", values[col++], FieldCharakteristic.NON_EMPTY).charAt(0);
			// The misc type comes before the number and name here, unlike in a labor line, where
			// the number follows the job type directly.
			entity.miscType = CobolUtils.trimAndUnescape("C61SUBLET-MISCTYP", values[col++], FieldCharakteristic.NON_EMPTY);
			entity.nr = CobolUtils.trimAndUnescape("C61SUBLET-NR", values[col++], FieldCharakteristic.NON_EMPTY);
			entity.name = CobolUtils.trimAndUnescape("C61SUBLET-NAME", values[col++], FieldCharakteristic.NON_EMPTY);

			s = CobolUtils.trimAndUnescape("C61SUBLET-VK", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				// A non-numeric or out-of-int-range value becomes a DMSFormatException naming
				// C61SUBLET-VK.
				entity.vk = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new DMSFormatException("Inhalt von 'C61SUBLET-VK' war nicht numerisch: " + s, e);
			}

			// A null or all-zero stamp leaves jobSignOutDateTime null; anything else must match
			// the formatter, or an unchecked DateTimeParseException is thrown.
			s = CobolUtils.trimAndUnescape("TBA", values[col++], FieldCharakteristic.NULL);
			if (s != null && !s.equals("00000000T0000")) { // Nullzeitstempel = keine Abmeldezeit
				entity.jobSignOutDateTime = LocalDateTime.parse(s, DateUtils.dateTimeFormatter_yyyyMMdd_T_HHmm);
			}

			// The last field; the label passed here is the one that trimAndUnescape receives for
			// this field.
			entity.workshopCode = CobolUtils.trimAndUnescape("C61LABOR-WSCODE", values[col++], FieldCharakteristic.NON_EMPTY);

		} catch (TransformationException e) {
			// Wraps trimAndUnescape failures for all ten fields into the single checked exception
			// type declared by parse.
			throw new DMSFormatException(e);
		}

		return entity;
	}

	/*
	 * Privater Konstruktor.
	 */

	private DMSOrderPositionSublet() {
	}

	/*
	 * Daten.
	 */

	private String nr;
	private String miscType;
	private String workshopCode;

	public String getNr() {
		return nr;
	}

	public String getMiscType() {
		return miscType;
	}

	public String getWorkshopCode() {
		return workshopCode;
	}

}
