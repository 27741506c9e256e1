/*
 * Turns one pipe-separated record into a read-only sale header for UVS reports. The static parse
 * methods are the only way to create an instance. They split the line into exactly eight fields,
 * unescape each field through CobolUtils in a fixed column order, validate the values and fill the
 * private fields that the getters expose.
 */
package de.pridanex.core.service.manufacturer.ford.xfi.beans.uvs;

import de.pridanex.core.service.manufacturer.ford.xfi.DMSFormatException;
import de.pridanex.core.utils.DateUtils;
import de.lanvotix.cobol.CobolUtils;
import de.lanvotix.cobol.CobolUtils.FieldCharakteristic;
import de.lanvotix.cobol.CobolUtils.TransformationException;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.Objects;

/**
 * Die Verkaufsdaten eines Fahrzeugverkaufs für UVS-Meldungen
 * 
 *
 */
public class DMSHeader {

	private int documentId; 

	private boolean history;

	private LocalDate salesDate;

	private String saleCategoryString;

	private String specifiedPersonId;
	
	private String starsId;
	
	private String financeTypeString;
	
	/**
	 * Parses without checking the marker in the first column against an expected name.
	 */
	public static DMSHeader parse(String line) throws DMSFormatException {
		return parse(line, null);
	}
	
	/**
	 * Columns are read left to right through col++, so inserting or reordering a field shifts
	 * every later one. A CobolUtils TransformationException becomes a DMSFormatException, and a
	 * null line fails at once with a NullPointerException.
	 */
	public static DMSHeader parse(String line, String headerName) throws DMSFormatException {
		Objects.requireNonNull(line, "Die übermittelten Daten waren leer");
		final int cols = 8;
		// The limit -1 keeps trailing empty fields, so 'a|b' followed by six pipes still yields
		// eight values instead of two.
		String[] values = line.split("\\|", -1);
		if (values.length != cols)
			throw new DMSFormatException(MessageFormat.format(
				"Falsche Anzahl Datenfelder. Erwartet: {0}, Tatsächlich: {1}",
				cols,
				values.length
			));
		DMSHeader entity = new DMSHeader();
		try {
			int col = 0;
			String s = null;
			s = CobolUtils.trimAndUnescape("HEADER", values[col++], FieldCharakteristic.NON_EMPTY);
			// With a null headerName the marker only has to be non-empty; otherwise it must equal
			// headerName exactly.
			if (headerName != null && !headerName.equals(s))
				throw new DMSFormatException(MessageFormat.format("Falsche Datentypmarkierung. Erwartet: {0}, Tatsächlich: {1}", headerName, s));
			// Any value other than 'H' or 'h' means a non-historical record.
			entity.history = "H".equalsIgnoreCase(CobolUtils.trimAndUnescape("C61HESA-HIST", values[col++], FieldCharakteristic.NON_EMPTY));
			s = CobolUtils.trimAndUnescape("C61HESA-RENR", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				entity.documentId = Integer.parseInt(s);
			}
			catch (NumberFormatException e) {
				throw new DMSFormatException("Inhalt von 'C61HESA-RENR' war nicht numerisch: " + s, e);
			}
			s = CobolUtils.trimAndUnescape("C61HESA-REDAT YYYYMMDD", values[col++], FieldCharakteristic.NON_EMPTY);
			// Uses the yyyyMMdd formatter from DateUtils. A text that does not fit raises
			// DateTimeParseException, which is not a TransformationException and so passes the
			// catch below unchanged.
			entity.salesDate =  LocalDate.parse(s, DateUtils.dateTimeFormatter_yyyyMMdd);
			entity.saleCategoryString = CobolUtils.trimAndUnescape("C61HESA-CATEGORY", values[col++], FieldCharakteristic.NON_EMPTY);
			entity.specifiedPersonId = CobolUtils.trimAndUnescape("C61HESA-SALESID", values[col++], FieldCharakteristic.NON_EMPTY);
			// Unlike the other columns this one may yield null; a non-null value must be exactly
			// nine digits.
			entity.starsId = CobolUtils.trimAndUnescape("C61HESA-STARSID", values[col++], FieldCharakteristic.NULL);
			if (entity.starsId != null && !entity.starsId.matches("\\d{9}"))
				throw new DMSFormatException("C61SOLDBY-STARSID ist nicht leer und ist nicht 9-stellig numerisch");
			entity.financeTypeString = CobolUtils.trimAndUnescape("C61HESA-CONTRACT-TYPE", values[col++], FieldCharakteristic.NON_EMPTY);

			return entity;
		}
		catch (TransformationException e) {
			throw new DMSFormatException(e);
		}
	}
	
	/**
	 * Private, so instances only come from parse.
	 */
	private DMSHeader() {
	}

	public int getDocumentId() {
		return documentId;
	}

	public LocalDate getSalesDate() {
		return salesDate;
	}

	public String getSaleCategoryString() {
		return saleCategoryString;
	}

	public String getSpecifiedPersonId() {
		return specifiedPersonId;
	}

	public boolean isHistory() {
		return history;
	}

	public String getFinanceTypeString() {
		return financeTypeString;
	}

	public String getStarsId() {
		return starsId;
	}

}
