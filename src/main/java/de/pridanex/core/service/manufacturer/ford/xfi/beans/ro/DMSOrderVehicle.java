/*
 * Turns one pipe-separated vehicle record of exactly 13 columns into a read-only vehicle object
 * that only the static parse methods can fill. Parse reads the columns strictly left to right,
 * checks the header when one is expected, and converts the model year and both odometer readings
 * to int. It turns the unit column into a flag, keeps single characters for three code columns and
 * validates the VIN. The isHistory flag decides whether a bad VIN stops parsing or is only logged.
 * Field errors become DMSFormatException.
 */
package de.pridanex.core.service.manufacturer.ford.xfi.beans.ro;

import static de.pridanex.core.utils.Utils.checkVinFormat;
import static de.lanvotix.cobol.CobolUtils.trimAndUnescape;

import de.pridanex.core.service.manufacturer.ford.xfi.DMSFormatException;
import de.pridanex.core.utils.DateUtils;
import de.renvofen.commons.FormatException;
import de.lanvotix.cobol.CobolUtils.FieldCharakteristic;
import de.lanvotix.cobol.CobolUtils.TransformationException;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DMSOrderVehicle {

	/**
	 * Used only to warn about VINs with an invalid format in history records.
	 */
	private static final Logger LOG = LoggerFactory.getLogger(DMSOrderVehicle.class);

	private String modell;
	/**
	 * Must parse as an int; parsing fails otherwise.
	 */
	private int baujahr;
	private String karosserie;
	private String vin;
	private String kennzeichen;
	private LocalDate hu;
	private int tachostand;
	private int tachostandEnde;
	/**
	 * True when the unit column said "kilometer", false when it said "mile".
	 */
	private boolean tachoKilometer;
	/**
	 * This and the next two fields keep only the first character of a column that is read as
	 * NON_EMPTY.
	 */
	private char aufschlag;
	private char kundeWartet;
	private char department;


	/**
	 * Passes a null header name, so the first column is not checked.
	 */
	public static DMSOrderVehicle parse(String line, boolean isHistory) throws DMSFormatException {
		return DMSOrderVehicle.parse(line, null, isHistory);
	}

	/**
	 * isHistory affects only the VIN check; every other field rule applies in both modes.
	 */
	public static DMSOrderVehicle parse(String line, String headerName, boolean isHistory) throws DMSFormatException {
		Objects.requireNonNull(line, "Die \u00fcbermittelten Daten waren leer");

		final int cols = 13;
		// Limit -1 keeps trailing empty columns, so a record whose last fields are blank still
		// counts 13 values.
		String[] values = line.split("\\|", -1);
		if (values.length != cols) {
			throw new DMSFormatException(MessageFormat.format("Falsche Anzahl Datenfelder. Erwartet: {0}, Tats\u00e4chlich: {1}", cols, values.length));
		}
		DMSOrderVehicle entity = new DMSOrderVehicle();

		try {
			int col = 0;
			String s = null;

			s = trimAndUnescape("HEADER", values[col++], FieldCharakteristic.NON_EMPTY);
			if ((headerName != null) && !headerName.equals(s)) {
				throw new DMSFormatException(MessageFormat.format("Falsche Datentypmarkierung. Erwartet: {0}, Tats\u00e4chlich: {1}", headerName, s));
			}

			entity.modell = trimAndUnescape("C61VEHIC-MODELL", values[col++], FieldCharakteristic.NULL);

			// Baujahr Nummerisch prüfen
			s = trimAndUnescape("C61VEHIC-BAUJAHR", values[col++], FieldCharakteristic.NULL);
			// Any value Integer.parseInt rejects, including null from an empty column, is rethrown
			// as DMSFormatException naming the field.
			try {
				entity.baujahr = Integer.parseInt(s);
			} catch (NumberFormatException nfe) {
				throw new DMSFormatException("Inhalt von 'C61VEHIC-BAUJAHR' war nicht numerisch: " + s, nfe);
			}

			entity.karosserie = trimAndUnescape("C61VEHIC-KAROSSERIE", values[col++], FieldCharakteristic.NULL);

			entity.vin = trimAndUnescape("C61VEHSOLD-VIN", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				checkVinFormat(entity.vin, true);
			} catch (FormatException e) {
				// In history mode the VIN is kept as read and parsing continues after the warning;
				// otherwise the record is rejected.
				if (isHistory) {
					LOG.warn("Historienmeldung: Die VIN '" + entity.vin + "' in 'C61VEHSOLD-VIN' weist ein ung\u00fcltiges Format");
				} else {
					throw new DMSFormatException("Fehler im Feld 'C61VEHSOLD-VIN'. Das Format der VIN '" + entity.vin + "' ist ung\u00fcltig", e);
				}
			}

			s = trimAndUnescape("C61VEHIC-HU", values[col++], FieldCharakteristic.NULL);
			// An absent inspection date leaves hu null; a present one is parsed as a date without
			// a time.
			if (s != null) {
				entity.hu = LocalDate.parse(s, DateUtils.dateTimeFormatter_yyyyMMdd);
			}

			// Tachostand Nummerisch prüfen
			s = trimAndUnescape("C61VEHIC-TASTAND", values[col++], FieldCharakteristic.NON_EMPTY);
			try {
				entity.tachostand = Integer.parseInt(s);
			} catch (NumberFormatException nfe) {
				throw new DMSFormatException("Inhalt von 'C61VEHIC-TASTAND' war nicht numerisch: " + s, nfe);
			}

			// Tachostand-Ende Nummerisch prüfen
			s = trimAndUnescape("C61VEHIC-TASTAND-ENDE", values[col++], FieldCharakteristic.NON_EMPTY);
			// The end reading is parsed on its own and is not compared with the start reading.
			try {
				entity.tachostandEnde = Integer.parseInt(s);
			} catch (NumberFormatException nfe) {
				throw new DMSFormatException("Inhalt von 'C61VEHIC-TASTAND-ENDE' war nicht numerisch: " + s, nfe);
			}

			s = trimAndUnescape("C61VEHIC-KM-MILE", values[col++], FieldCharakteristic.NON_EMPTY);
			// Only the exact lowercase words match, so "Kilometer" or "km" fall through to the
			// default case and are rejected.
			switch (s) {
				case "kilometer":
					entity.tachoKilometer = true;
					break;
				case "mile":
					entity.tachoKilometer = false;
					break;
				default:
					throw new DMSFormatException("Inhalt von 'C61VEHIC-KM-MILE' entsprach nicht dem Wert 'kilometer' oder 'mile': " + s);
			}

			entity.kennzeichen = trimAndUnescape("C61VEHIC-AMKZ", values[col++], FieldCharakteristic.NULL);
			// NON_EMPTY values are reduced to their first character, so "JA" is stored as 'J'.
			entity.aufschlag = trimAndUnescape("C61VEHIC-AUFSCHLAG", values[col++], FieldCharakteristic.NON_EMPTY).charAt(0);
			entity.kundeWartet = trimAndUnescape("C61VEHIC-KUNDE-WARTET", values[col++], FieldCharakteristic.NON_EMPTY).charAt(0);
			entity.department = trimAndUnescape("C61VEHIC-DEPARTMENT", values[col++], FieldCharakteristic.NON_EMPTY).charAt(0);

			return entity;

		} catch (TransformationException cte) {
			throw new DMSFormatException(cte);
		}
	}

	/**
	 * nur durch {@link  #parse(String, boolean) } zu besetzen
	 */
	private DMSOrderVehicle() {

	}

	public String getModell() {
		return modell;
	}

	public int getBaujahr() {
		return baujahr;
	}

	public String getKarosserie() {
		return karosserie;
	}

	public String getVin() {
		return vin;
	}

	public String getKennzeichen() {
		return kennzeichen;
	}

	public LocalDate getHu() {
		return hu;
	}

	public int getTachostand() {
		return tachostand;
	}

	public int getTachostandEnde() {
		return tachostandEnde;
	}
	/**
	 * False means the record gave "mile" as the unit.
	 */
	public boolean isTachoKilometer() {
		return tachoKilometer;
	}

	public char getAufschlag() {
		return aufschlag;
	}

	public char getKundeWartet() {
		return kundeWartet;
	}

	public char getDepartment() {
		return department;
	}

}
