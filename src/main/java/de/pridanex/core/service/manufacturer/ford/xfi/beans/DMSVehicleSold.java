/*
 * Turns one pipe-separated record of six fields into an immutable vehicle-sold bean. The static
 * parse method splits the line, checks the field count and an optional expected header marker,
 * then reads each column in a fixed order into the private fields, which the getters only expose.
 * Every format problem leaves as a DMSFormatException, including a TransformationException from
 * trimAndUnescape. The one softened case is an invalid VIN in history records, which is logged
 * instead of rejected.
 */
package de.pridanex.core.service.manufacturer.ford.xfi.beans;

import static de.pridanex.core.utils.Utils.checkVinFormat;
import static de.lanvotix.cobol.CobolUtils.trimAndUnescape;

import de.pridanex.core.service.manufacturer.ford.xfi.DMSFormatException;
import de.renvofen.commons.FormatException;
import de.lanvotix.cobol.CobolUtils.FieldCharakteristic;
import de.lanvotix.cobol.CobolUtils.TransformationException;

import java.text.MessageFormat;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Informationen über den Verkaufszustand des Fahrzeugs
 */
public class DMSVehicleSold {
	private static final Logger LOG = LoggerFactory.getLogger(DMSVehicleSold.class);

	private String text;
	private String vin;
	private int tachostand;
	private boolean tachoKilometer;
	private String art;

	/**
	 * Passes a null header name, so the first column is still read but never compared against an
	 * expected marker.
	 */
	public static DMSVehicleSold parse(String line, boolean isHistory) throws DMSFormatException {
		return parse(line, null, isHistory);
	}

	public static DMSVehicleSold parse(String line, String headerName, boolean isHistory) throws DMSFormatException {
		Objects.requireNonNull(line, "Die übermittelten Daten waren leer");
		final int cols = 6;
		// The limit -1 keeps trailing empty fields, so "H|T|V|1|mile|" yields six values with an
		// empty last one instead of five, and the count check below still passes.
		String[] values = line.split("\\|", -1);
		if (values.length != cols) {
			throw new DMSFormatException(MessageFormat.format("Falsche Anzahl Datenfelder. Erwartet: {0}, Tatsächlich: {1}", cols, values.length));
		}
		DMSVehicleSold entity = new DMSVehicleSold();
		String s;
		try {
			// Each read advances col by one, so the order of the statements below decides which
			// column feeds which field.
			int col = 0;
			// region --- Header ---
			s = trimAndUnescape("HEADER", values[col++], FieldCharakteristic.NON_EMPTY);
			if (headerName != null && !headerName.equals(s)) {
				throw new DMSFormatException(MessageFormat.format("Falsche Datentypmarkierung. Erwartet: {0}, Tatsächlich: {1}", headerName, s));
			}
			// endregion

			entity.text = trimAndUnescape("C61VEHSOLD-TEXT", values[col++], FieldCharakteristic.NULL);
			entity.vin = trimAndUnescape("C61VEHSOLD-VIN", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				checkVinFormat(entity.vin, true);
			} catch (FormatException e) {
				// For history records the rejected VIN is kept in the entity and only logged, so
				// callers may receive a VIN that failed checkVinFormat.
				if (isHistory) {
					LOG.warn("Historienmeldung: Die VIN '" + entity.vin + "' in 'C61VEHSOLD-VIN' weist ein ungültiges Format");
				} else {
					throw new DMSFormatException("Fehler im Feld 'C61VEHSOLD-VIN'. Das Format der VIN '" + entity.vin + "' ist ungültig", e);
				}
			}

			s = trimAndUnescape("C61VEHSOLD-TASTAND", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				// parseInt accepts a leading sign and fails above Integer.MAX_VALUE, so "+120"
				// becomes 120 while "3000000000" ends as a DMSFormatException.
				entity.tachostand = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				throw new DMSFormatException("Inhalt von 'C61VEHSOLD-TASTAND' war nicht numerisch: " + s, e);
			}

			s = trimAndUnescape("C61VEHSOLD-KM-MILE", values[col++], FieldCharakteristic.NON_EMPTY);
			// Matching is exact and case-sensitive, so "Kilometer" or "km" is rejected rather than
			// mapped.
			switch (s) {
				case "kilometer":
					entity.tachoKilometer = true;
					break;
				case "mile":
					entity.tachoKilometer = false;
					break;
				default:
					throw new DMSFormatException("Inhalt von 'C61VEHSOLD-KM-MILE' entsprach nicht dem Wert 'kilometer' oder 'mile': " + s);
			}

			entity.art = trimAndUnescape("C61VEHSOLD-ART", values[col++], FieldCharakteristic.NON_EMPTY);

			return entity;
		} catch (TransformationException e) {
			throw new DMSFormatException(e);
		}
	}

	/**
	 * Private so that instances come only from parse, already filled.
	 */
	private DMSVehicleSold() {
	}

	public String getText() {
		return text;
	}

	public String getVin() {
		return vin;
	}

	public int getTachostand() {
		return tachostand;
	}

	public boolean isTachoKilometer() {
		return tachoKilometer;
	}

	public String getArt() {
		return art;
	}
}
