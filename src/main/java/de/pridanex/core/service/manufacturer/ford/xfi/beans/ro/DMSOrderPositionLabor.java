/*
 * Parses one pipe-separated labor line into a DMSOrderPositionLabor. It fills the shared position
 * fields from the superclass, plus the labor number, quantity and workshop code. The parse method
 * reads the fields in a fixed order with CobolUtils.trimAndUnescape and wraps failures in
 * DMSFormatException. The sublets list starts empty; parse never fills it, so callers attach
 * sublet positions afterwards through addDMSOrderSublet.
 */
package de.pridanex.core.service.manufacturer.ford.xfi.beans.ro;

import de.pridanex.core.service.manufacturer.ford.xfi.DMSFormatException;
import de.pridanex.core.utils.DateUtils;
import de.lanvotix.cobol.CobolUtils;
import de.lanvotix.cobol.CobolUtils.FieldCharakteristic;
import de.lanvotix.cobol.CobolUtils.TransformationException;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DMSOrderPositionLabor extends AbstractDMSOrderPosition {

	/**
	 * @param line
	 *            Datenzeile, z.b. direkt aus der FFXFi-Datei
	 * @return DMSOrderPositionLabor
	 * @throws DMSFormatException
	 */
	public static DMSOrderPositionLabor parse(String line) throws DMSFormatException {
		// A null marker disables the first-field check.
		return parse(line, null);
	}

	/**
	 * @param line
	 *            Datenzeile, z.b. direkt aus der FFXFi-Datei
	 * @param headerName
	 *            Datentypkennzeichen, z.b. "KDHE", z.b. direkt aus der FFXFi-Datei
	 * @return DMSOrderPositionLabor
	 * @throws DMSFormatException
	 */
	public static DMSOrderPositionLabor parse(String line, String headerName) throws DMSFormatException {
		Objects.requireNonNull(line, "Die übermittelten Daten waren leer");
		// Expected field count: the marker plus nine fields, counted with trailing empty fields
		// kept, because the split below uses limit -1.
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
		DMSOrderPositionLabor entity = new DMSOrderPositionLabor();

		try {
			String s = null;
			int col = 0;// laufende Feldnummer

			/* Modell:
				HEADER;C61LABOR-JOBNR;C61LABOR-SEQNR;C61LABOR-JOBTYP;C61LABOR-NR;C61LABOR-NAME;C61LABOR-MENGE;C61LABOR-VK;TBA;C61LABOR-WSCODE;\n
			*/

			s = CobolUtils.trimAndUnescape("HEADER", values[col++], FieldCharakteristic.NON_EMPTY);
			// The marker is checked only when headerName is non-null, and the comparison is exact
			// and case-sensitive.
			if (headerName != null && !headerName.equals(s)) {
				throw new DMSFormatException(
						MessageFormat.format("Falsche Datentypmarkierung. Erwartet: {0}, Tatsächlich: {1}", headerName, s));
			}

			s = CobolUtils.trimAndUnescape("C61LABOR-JOBNR", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				entity.jobNr = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new DMSFormatException("Inhalt von 'C61LABOR-JOBNR' war nicht numerisch: " + s, e);
			}

			s = CobolUtils.trimAndUnescape("C61LABOR-SEQNR", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				entity.sequenceNr = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new DMSFormatException("Inhalt von 'C61LABOR-SEQNR' war nicht numerisch: " + s, e);
			}

			// Only the first character is kept; for example, a trimmed value "RX" becomes 'R'.
			entity.jobType = CobolUtils.trimAndUnescape("C61LABOR-JOBTYP", values[col++], FieldCharakteristic.NON_EMPTY).charAt(0);
			entity.nr = CobolUtils.trimAndUnescape("C61LABOR-NR", values[col++], FieldCharakteristic.NON_EMPTY);
			entity.name = CobolUtils.trimAndUnescape("C61LABOR-NAME", values[col++], FieldCharakteristic.NON_EMPTY);

			s = CobolUtils.trimAndUnescape("C61LABOR-MENGE", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				// Non-numeric or out-of-int-range quantities become a DMSFormatException that
				// names the field.
				entity.menge = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new DMSFormatException("Inhalt von 'C61LABOR-MENGE' war nicht numerisch: " + s, e);
			}

			s = CobolUtils.trimAndUnescape("C61LABOR-VK", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				entity.vk = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new DMSFormatException("Inhalt von 'C61LABOR-VK' war nicht numerisch: " + s, e);
			}

			// TBA is read as FieldCharakteristic.NULL, so it may come back null; both null and the
			// all-zero stamp leave jobSignOutDateTime null.
			s = CobolUtils.trimAndUnescape("TBA", values[col++], FieldCharakteristic.NULL);
			if (s != null && !s.equals("00000000T0000")) { // Nullzeitstempel = keine Abmeldezeit
				// A value that does not match the formatter throws an unchecked
				// DateTimeParseException, which is not wrapped in DMSFormatException.
				entity.jobSignOutDateTime = LocalDateTime.parse(s, DateUtils.dateTimeFormatter_yyyyMMdd_T_HHmm);
			}

			// The last field, so col equals cols after this read.
			entity.workshopCode = CobolUtils.trimAndUnescape("C61LABOR-WSCODE", values[col++], FieldCharakteristic.NON_EMPTY);

		} catch (TransformationException e) {
			throw new DMSFormatException(e);
		}

		return entity;
	}

	/*
	 * Privater Konstruktor.
	 */

	private DMSOrderPositionLabor() {
	}

	/*
	 * Daten.
	 */

	private String nr;
	private int menge;
	private String workshopCode;

	/**
	 * Not filled by parse; it holds only what callers add, in the order they add it.
	 */
	private List<DMSOrderPositionSublet> sublets = new ArrayList<>();

	public String getNr() {
		return nr;
	}

	public int getMenge() {
		return menge;
	}

	/**
	 * Appends without checking for duplicates or for a matching job number.
	 */
	public void addDMSOrderSublet(DMSOrderPositionSublet sublet) {
		sublets.add(sublet);
	}

	/**
	 * Returns the live list, so changes made through it affect this labor position.
	 */
	public List<DMSOrderPositionSublet> getSublets() {
		return sublets;
	}

	public String getWorkshopCode() {
		return workshopCode;
	}

}
