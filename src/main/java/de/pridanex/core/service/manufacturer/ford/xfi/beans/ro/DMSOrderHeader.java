/*
 * Turns one pipe-separated header line into an immutable DMSOrderHeader. The static parse splits
 * the line, checks the field count, optionally checks the record marker, and then reads each field
 * in a fixed order through CobolUtils.trimAndUnescape. It converts numeric and date fields, and
 * wraps conversion failures in DMSFormatException. The private constructor means parse is the only
 * way to get an instance.
 */
package de.pridanex.core.service.manufacturer.ford.xfi.beans.ro;

import de.pridanex.core.service.manufacturer.ford.xfi.DMSFormatException;
import de.pridanex.core.utils.DateUtils;
import de.lanvotix.cobol.CobolUtils;
import de.lanvotix.cobol.CobolUtils.FieldCharakteristic;
import de.lanvotix.cobol.CobolUtils.TransformationException;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.Objects;

public class DMSOrderHeader {

	/**
	 * @param line
	 *            Datenzeile, z.b. direkt aus der FFXFi-Datei
	 * @return DMSOrderHeader
	 * @throws DMSFormatException
	 */
	public static DMSOrderHeader parse(String line) throws DMSFormatException {
		// Passes null as the expected marker, so any first-field value is accepted.
		return parse(line, null);
	}

	/**
	 * @param line
	 *            Datenzeile, z.b. direkt aus der FFXFi-Datei
	 * @param headerName
	 *            Datentypkennzeichen, z.b. "KDHE", z.b. direkt aus der FFXFi-Datei
	 * @return DMSOrderHeader
	 * @throws DMSFormatException
	 */
	public static DMSOrderHeader parse(String line, String headerName) throws DMSFormatException {
		Objects.requireNonNull(line, "Die übermittelten Daten waren leer");
		// Expected field count: the marker plus seven data fields, in the order listed in the
		// model comment below.
		final int cols = 8;

		/*
		 * Splitten, Felder rudimentär prüfen
		 */
		String[] values = line.split("\\|", -1);

		// The split uses limit -1, so trailing empty fields are kept and counted; for example,
		// "A|B|" yields three values, not two, so a missing or extra separator always fails here.
		if (values.length != cols) {
			throw new DMSFormatException(
					MessageFormat.format("Falsche Anzahl Datenfelder. Erwartet: {0}, Tatsächlich: {1}", cols, values.length));
		}

		/*
		 * Felder parsen
		 */
		DMSOrderHeader entity = new DMSOrderHeader();

		try {
			String s = null;
			// Advanced after every read, so field order in the code must match the order in the
			// line exactly.
			int col = 0;// laufende Feldnummer

			/*
			 * Modell: HEADER; C61HEOR-HIST; C61HEOR-RENR; C61HEOR-AUFNR; C61HEOR-AUFDAT; C61HEOR-GRUND1; C61HEOR-GRUND2;
			 * C61HEOR-GRUND3;\n
			 */

			s = CobolUtils.trimAndUnescape("HEADER", values[col++], FieldCharakteristic.NON_EMPTY);
			// The marker is compared only when a name was given, and the comparison is exact and
			// case-sensitive.
			if (headerName != null && !headerName.equals(s)) {
				throw new DMSFormatException(
						MessageFormat.format("Falsche Datentypmarkierung. Erwartet: {0}, Tatsächlich: {1}", headerName, s));
			}
			// Any value other than "J" or "j" sets history to false.
			entity.history = "J".equalsIgnoreCase(CobolUtils.trimAndUnescape("C61HEOR-HIST", values[col++], FieldCharakteristic.NON_EMPTY));

			s = CobolUtils.trimAndUnescape("C61HEOR-RENR", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				// Integer.parseInt accepts a leading sign and rejects values outside the int
				// range, so such values end up as a DMSFormatException.
				entity.invoiceNumber = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new DMSFormatException("Inhalt von 'C61HEPA-RENR' war nicht numerisch: " + s, e);
			}

			s = CobolUtils.trimAndUnescape("C61HEOR-AUFNR", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				entity.orderNumber = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new DMSFormatException("Inhalt von 'C61HEPA-AUFNR' war nicht numerisch: " + s, e);
			}

			s = CobolUtils.trimAndUnescape("C61HEOR-AUFDAT", values[col++], FieldCharakteristic.NON_EMPTY);
			// A date that does not match the formatter throws DateTimeParseException, which is not
			// caught here and is not wrapped in DMSFormatException.
			entity.orderDate = LocalDate.parse(s, DateUtils.dateTimeFormatter_yyyyMMdd);

			entity.reason1 = CobolUtils.trimAndUnescape("C61HEOR-GRUND1", values[col++], FieldCharakteristic.NON_EMPTY);
			// The second and third reasons are read as FieldCharakteristic.NULL, unlike the first
			// reason, which is NON_EMPTY.
			entity.reason2 = CobolUtils.trimAndUnescape("C61HEOR-GRUND2", values[col++], FieldCharakteristic.NULL);
			entity.reason3 = CobolUtils.trimAndUnescape("C61HEOR-GRUND3", values[col++], FieldCharakteristic.NULL);

		} catch (TransformationException e) {
			// Wraps failures from every trimAndUnescape call, so callers only need to handle
			// DMSFormatException for field-level errors.
			throw new DMSFormatException(e);
		}

		return entity;
	}

	/*
	 * Privater Konstruktor.
	 */

	private DMSOrderHeader() {
	}

	/*
	 * Daten.
	 */

	private int invoiceNumber;
	private int orderNumber;
	/**
	 * True only when C61HEOR-HIST held J in either case.
	 */
	private boolean history;
	private LocalDate orderDate;
	private String reason1;
	private String reason2;
	private String reason3;

	public int getInvoiceNumber() {
		return invoiceNumber;
	}

	public int getOrderNumber() {
		return orderNumber;
	}

	public boolean isHistory() {
		return history;
	}

	public LocalDate getOrderDate() {
		return orderDate;
	}

	public String getReason1() {
		return reason1;
	}

	public String getReason2() {
		return reason2;
	}

	public String getReason3() {
		return reason3;
	}
}
