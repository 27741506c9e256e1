/*
 * Parses one pipe-separated part line into a DMSOrderPositionPart. It fills the shared position
 * fields from the superclass, plus a part number split into prefix, base and suffix, a quantity,
 * and a second integer amount called ek. The static parse checks the field count and the optional
 * marker, then reads the fields in the fixed order shown in the model comment. Failures from
 * CobolUtils are wrapped in DMSFormatException. The private constructor leaves parse as the only
 * way to create an instance.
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

public class DMSOrderPositionPart extends AbstractDMSOrderPosition {

	/**
	 * @param line
	 *            Datenzeile, z.b. direkt aus der FFXFi-Datei
	 * @return DMSOrderPositionPart
	 * @throws DMSFormatException
	 */
	public static DMSOrderPositionPart parse(String line) throws DMSFormatException {
		// Passing null skips the marker comparison.
		return parse(line, null);
	}

	/**
	 * @param line
	 *            Datenzeile, z.b. direkt aus der FFXFi-Datei
	 * @param headerName
	 *            Datentypkennzeichen, z.b. "KDHE", z.b. direkt aus der FFXFi-Datei
	 * @return DMSOrderPositionPart
	 * @throws DMSFormatException
	 */
	public static DMSOrderPositionPart parse(String line, String headerName) throws DMSFormatException {
		Objects.requireNonNull(line, "Die übermittelten Daten waren leer");
		// The marker plus eleven fields; the split keeps trailing empty fields, so for example a
		// line with twelve separators yields thirteen values and is rejected.
		final int cols = 12;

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
		DMSOrderPositionPart entity = new DMSOrderPositionPart();

		try {
			String s = null;
			// Shared read cursor; every field read moves it by one, so reordering the statements
			// would shift every later field.
			int col = 0;// laufende Feldnummer

			/* Modell:
				HEADER;C61PARTRO-JOBNR;C61PARTRO-SEQNR;C61PARTRO-JOBTYP;C61PARTRO-NAME;C61PARTRO-PREFIX;C61PARTRO-BASE;C61PARTRO-SUFFIX;C61PARTRO-MENGE;C61PARTRO-VK;C61PARTRO-EK;TBA;\n
			*/

			s = CobolUtils.trimAndUnescape("HEADER", values[col++], FieldCharakteristic.NON_EMPTY);
			// The marker is compared only when headerName is given, and the comparison is
			// case-sensitive.
			if (headerName != null && !headerName.equals(s)) {
				throw new DMSFormatException(
						MessageFormat.format("Falsche Datentypmarkierung. Erwartet: {0}, Tatsächlich: {1}", headerName, s));
			}

			s = CobolUtils.trimAndUnescape("C61PARTRO-JOBNR", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				entity.jobNr = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new DMSFormatException("Inhalt von 'C61PARTRO-JOBNR' war nicht numerisch: " + s, e);
			}

			s = CobolUtils.trimAndUnescape("C61PARTRO-SEQNR", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				entity.sequenceNr = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new DMSFormatException("Inhalt von 'C61PARTRO-SEQNR' war nicht numerisch: " + s, e);
			}

			// Only the first character of the trimmed value is stored.
			entity.jobType = CobolUtils.trimAndUnescape("C61PARTRO-JOBTYP", values[col++], FieldCharakteristic.NON_EMPTY).charAt(0);
			entity.name = CobolUtils.trimAndUnescape("C61PARTRO-NAME", values[col++], FieldCharakteristic.NON_EMPTY);
			// The prefix must be non-empty, while the base and suffix are read as
			// FieldCharakteristic.NULL.
			entity.nrPrefix = CobolUtils.trimAndUnescape("C61PARTRO-PREFIX", values[col++], FieldCharakteristic.NON_EMPTY);
			entity.nrBase = CobolUtils.trimAndUnescape("C61PARTRO-BASE", values[col++], FieldCharakteristic.NULL);
			entity.nrSuffix = CobolUtils.trimAndUnescape("C61PARTRO-SUFFIX", values[col++], FieldCharakteristic.NULL);

			s = CobolUtils.trimAndUnescape("C61PARTRO-MENGE", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				// Integer.parseInt rejects decimals and values beyond the int range; both become a
				// DMSFormatException naming C61PARTRO-MENGE.
				entity.menge = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new DMSFormatException("Inhalt von 'C61PARTRO-MENGE' war nicht numerisch: " + s, e);
			}

			s = CobolUtils.trimAndUnescape("C61PARTRO-VK", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				entity.vk = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new DMSFormatException("Inhalt von 'C61PARTRO-VK' war nicht numerisch: " + s, e);
			}

			s = CobolUtils.trimAndUnescape("C61PARTRO-EK", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				// Parsed the same way as vk, so a value such as "12.50" fails rather than being
				// rounded.
				entity.ek = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new DMSFormatException("Inhalt von 'C61PARTRO-EK' war nicht numerisch: " + s, e);
			}

			// May yield null; the check below treats null like the all-zero stamp and leaves
			// jobSignOutDateTime null.
			s = CobolUtils.trimAndUnescape("TBA", values[col++], FieldCharakteristic.NULL);
			if (s != null && !s.equals("00000000T0000")) { // Nullzeitstempel = keine Abmeldezeit
				// A malformed timestamp throws an unchecked DateTimeParseException that is not
				// turned into a DMSFormatException.
				entity.jobSignOutDateTime = LocalDateTime.parse(s, DateUtils.dateTimeFormatter_yyyyMMdd_T_HHmm);
			}

		} catch (TransformationException e) {
			// Only TransformationException is converted here; the numeric errors were already
			// converted inside the loop.
			throw new DMSFormatException(e);
		}

		return entity;
	}

	/*
	 * Privater Konstruktor.
	 */

	private DMSOrderPositionPart() {
	}

	/*
	 * Daten.
	 */

	private String nrPrefix;
	/**
	 * Read as FieldCharakteristic.NULL, so this field may differ from the prefix when the field is
	 * empty.
	 */
	private String nrBase;
	private String nrSuffix;
	private int menge;
	private int ek;

	public String getNrPrefix() {
		return nrPrefix;
	}

	public String getNrBase() {
		return nrBase;
	}

	public String getNrSuffix() {
		return nrSuffix;
	}

	public int getMenge() {
		return menge;
	}

	public int getEk() {
		return ek;
	}

}
