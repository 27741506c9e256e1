/*
 * Parses one eight-field pipe-separated record describing a sold part: a name, a part number split
 * into prefix, base and suffix, and three integer columns. parse validates the column count and
 * the optional header marker, reads the columns in the fixed sequence given by the col counter and
 * converts the last three with Integer.parseInt. Any parse or unescape failure reaches the caller
 * as DMSFormatException; instances are created only through parse and expose their values through
 * getters.
 */
package de.pridanex.core.service.manufacturer.ford.xfi.beans.otc;

import static de.lanvotix.cobol.CobolUtils.trimAndUnescape;

import de.pridanex.core.service.manufacturer.ford.xfi.DMSFormatException;
import de.lanvotix.cobol.CobolUtils.FieldCharakteristic;
import de.lanvotix.cobol.CobolUtils.TransformationException;

import java.text.MessageFormat;
import java.util.Objects;

public class DMSPart {
	private String name;
	private String nrPrefix;
	private String nrBase;
	private String nrSuffix;
	private int menge;
	private int vk;
	private int ek;

	public static DMSPart parse(String line) throws DMSFormatException {
		// A null header name skips the marker comparison, so any non-empty first column is
		// accepted.
		return parse(line, null);
	}

	public static DMSPart parse(String line, String headerName) throws DMSFormatException {
		Objects.requireNonNull(line, "Die übermittelten Daten waren leer");
		final int cols = 8;
		// The limit -1 keeps trailing empty fields, so a line ending in "|" still counts eight
		// values.
		String[] values = line.split("\\|", -1);
		if (values.length != cols) {
			throw new DMSFormatException(MessageFormat.format("Falsche Anzahl Datenfelder. Erwartet: {0}, Tatsächlich: {1}", cols, values.length));
		}
		DMSPart entity = new DMSPart();
		String s;
		try {
			int col = 0;
			// region --- Header ---
			s = trimAndUnescape("HEADER", values[col++], FieldCharakteristic.NON_EMPTY);
			if (headerName != null && !headerName.equals(s)) {
				throw new DMSFormatException(MessageFormat.format("Falsche Datentypmarkierung. Erwartet: {0}, Tatsächlich: {1}", headerName, s));
			}
			// endregion

			entity.name = trimAndUnescape("C61PARTOTC-NAME", values[col++], FieldCharakteristic.NON_EMPTY);
			// The prefix is read as NON_EMPTY while base and suffix use FieldCharakteristic.NULL,
			// so callers must be ready for base and suffix being null.
			entity.nrPrefix = trimAndUnescape("C61PARTOTC-PREFIX", values[col++], FieldCharakteristic.NON_EMPTY);
			entity.nrBase = trimAndUnescape("C61PARTOTC-BASE", values[col++], FieldCharakteristic.NULL);
			entity.nrSuffix = trimAndUnescape("C61PARTOTC-SUFFIX", values[col++], FieldCharakteristic.NULL);

			// The numeric columns follow in the order menge, vk, ek; each failure message names
			// its own field, and "+3" parses to 3 because parseInt accepts a sign.
			s = trimAndUnescape("C61PARTOTC-MENGE", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				entity.menge = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new DMSFormatException("Inhalt von 'C61PARTOTC-MENGE' war nicht numerisch: " + s, e);
			}

			s = trimAndUnescape("C61PARTOTC-VK", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				entity.vk = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new DMSFormatException("Inhalt von 'C61PARTOTC-VK' war nicht numerisch: " + s, e);
			}

			s = trimAndUnescape("C61PARTOTC-EK", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				entity.ek = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new DMSFormatException("Inhalt von 'C61PARTOTC-EK' war nicht numerisch: " + s, e);
			}

			return entity;
		} catch (TransformationException e) {
			throw new DMSFormatException(e);
		}
	}

	/**
	 * Private so that instances come only from parse.
	 */
	private DMSPart() {
	}

	public String getName() {
		return name;
	}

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

	public int getVk() {
		return vk;
	}

	public int getEk() {
		return ek;
	}
}
