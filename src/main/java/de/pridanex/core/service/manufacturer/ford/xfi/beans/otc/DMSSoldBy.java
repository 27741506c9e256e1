/*
 * Parses a five-field pipe-separated sold-by record into a bean holding a person id, an optional
 * nine-digit starsId, a one-character type code and a description. After the usual count and
 * header checks the columns are read in an order that differs from the field declarations, so
 * reordering the statements would change which column each field receives. Failures reach the
 * caller as DMSFormatException.
 */
package de.pridanex.core.service.manufacturer.ford.xfi.beans.otc;

import static de.lanvotix.cobol.CobolUtils.trimAndUnescape;

import de.pridanex.core.service.manufacturer.ford.xfi.DMSFormatException;
import de.lanvotix.cobol.CobolUtils.FieldCharakteristic;
import de.lanvotix.cobol.CobolUtils.TransformationException;

import java.text.MessageFormat;
import java.util.Objects;

public class DMSSoldBy {
	private String saleTypeDescription;
	private char partsCustomerTypeCode;
	private String specifiedPersonId;
	private String starsId;

	public static DMSSoldBy parse(String line) throws DMSFormatException {
		return parse(line, null);
	}

	/**
	 * Passing null as headerName skips the marker check; the one-argument overload does exactly
	 * that.
	 */
	public static DMSSoldBy parse(String line, String headerName) throws DMSFormatException {
		Objects.requireNonNull(line, "Die übermittelten Daten waren leer");
		final int cols = 5;
		String[] values = line.split("\\|", -1);
		if (values.length != cols) {
			throw new DMSFormatException(MessageFormat.format("Falsche Anzahl Datenfelder. Erwartet: {0}, Tatsächlich: {1}", cols, values.length));
		}
		DMSSoldBy entity = new DMSSoldBy();
		String s;
		try {
			int col = 0;
			// region --- Header ---
			s = trimAndUnescape("HEADER", values[col++], FieldCharakteristic.NON_EMPTY);
			if (headerName != null && !headerName.equals(s)) {
				throw new DMSFormatException(MessageFormat.format("Falsche Datentypmarkierung. Erwartet: {0}, Tatsächlich: {1}", headerName, s));
			}
			// endregion

			entity.specifiedPersonId = trimAndUnescape("C61SOLDBY-ANNEHMER", values[col++], FieldCharakteristic.NON_EMPTY);
			entity.starsId = trimAndUnescape("C61SOLDBY-STARSID", values[col++], FieldCharakteristic.NULL);
			// The checks run only when a value is present; digits are tested first, so "12a" fails
			// as non-numeric and "12345678" fails as not exactly nine digits.
			if (entity.starsId != null) {
				if (!entity.starsId.matches("\\d+")) {
					throw new DMSFormatException("C61SOLDBY-STARSID wurde angegeben, ist aber nicht rein numerisch");
				}
				if (entity.starsId.length() != 9) {
					throw new DMSFormatException("C61SOLDBY-STARSID wurde angegeben und ist numerisch, aber nicht exakt 9-stellig");
				}
			}

			// Only the first character is kept, so "AB" stores 'A' and the rest is dropped without
			// an error.
			entity.partsCustomerTypeCode = trimAndUnescape("C61SOLDBY-TYP", values[col++], FieldCharakteristic.NON_EMPTY).charAt(0);
			entity.saleTypeDescription = trimAndUnescape("C61SOLDBY-BESCHR", values[col++], FieldCharakteristic.NON_EMPTY);

			return entity;
		} catch (TransformationException e) {
			throw new DMSFormatException(e);
		}
	}

	/**
	 * Private so that instances are created only by parse.
	 */
	private DMSSoldBy() {
	}

	public char getPartsCustomerTypeCode() {
		return partsCustomerTypeCode;
	}

	public String getSaleTypeDescription() {
		return saleTypeDescription;
	}

	public String getSpecifiedPersonId() {
		return specifiedPersonId;
	}

	public String getStarsId() {
		return starsId;
	}
}
