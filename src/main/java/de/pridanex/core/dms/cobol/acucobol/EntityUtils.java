/*
 * Copies ACU record objects into the ADRE and AUKO database entities and turns pairs of numeric
 * date and time fields into timestamps. Every timestamp goes through buildLocalDateTime, which
 * leaves the parsing to AbstractFileIOProxy and only adds a warning that names the COBOL fields.
 * Key fields are set by the caller: ACUCobolFileIOProxy sets company and number before filling.
 */
package de.pridanex.core.dms.cobol.acucobol;

import de.pridanex.core.dms.AbstractFileIOProxy;
import de.pridanex.core.dms.CobolTypeFormats;
import de.pridanex.core.dms.cobol.acucobol.fd.ADRE;
import de.pridanex.core.dms.cobol.acucobol.fd.AUKO;
import de.pridanex.core.dms.file.Adre;
import de.pridanex.core.dms.file.Auko;

import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.slf4j.Logger;

/**
 * Überträgt COBOL-Sätze der ACU-Dateien in die Entitäten der Datenbank
 */
public final class EntityUtils {

	private EntityUtils() {
	}

	/**
	 * Setzt Datum und Uhrzeit zweier COBOL-Felder zu einem Zeitstempel zusammen. Ein ungültiger
	 * Wert wird mit den Feldnamen protokolliert und ergibt <code>null</code>; ein Datum 0 ergibt
	 * stillschweigend <code>null</code>.
	 */
	public static LocalDateTime buildLocalDateTime(Logger log, String prefix, String dateField, String timeField, long date, DecimalFormat dateFormat,
			long time, DecimalFormat timeFormat, DateTimeFormatter formatter) {
		LocalDateTime result = AbstractFileIOProxy.buildLocalDateTime(date, dateFormat, time, timeFormat, formatter);
		// The result comes unchanged from AbstractFileIOProxy; only the warning depends on whether
		// the date was non-zero.
		if (result == null && date != 0) {
			// A null prefix leaves out the bracketed prefix entirely, which is how timestamp below
			// calls it.
			log.warn(String.format("%sUng\u00fcltiger Zeitstempel %s=%d, %s=%d", prefix == null ? "" : "[" + prefix + "] ", dateField, date, timeField, time));
		}
		return result;
	}

	/**
	 * Both values use the eight-digit decimal format and are joined by the combined date-time
	 * formatter of CobolTypeFormats. No prefix is passed, so warnings carry only the field names.
	 */
	private static LocalDateTime timestamp(Logger log, String dateField, String timeField, long date, long time) {
		return buildLocalDateTime(log, null, dateField, timeField, date, CobolTypeFormats.decimalFormat00000000, time,
				CobolTypeFormats.decimalFormat00000000, CobolTypeFormats.dateTimeFormatter_yyyyMMddHHmmssSS);
	}

	/**
	 * Übernimmt die Felder des ADRE-Satzes in die Entität (ohne Firma und Nummer)
	 */
	public static void fillAdreFromADRE(Logger log, Adre entity, ADRE record) throws AbstractFileIOProxy.InternalPoxyException {
		// An empty ID field also reads as 0. Throwing lets the caller skip this address instead of
		// storing it without an ID.
		if (record.id.getLong() == 0) {
			throw new AbstractFileIOProxy.InternalPoxyException("ADRE " + record.nr.getInt() + " hat keine ID");
		}
		entity.setId(record.id.getLong());
		entity.setName(record.name.getString());
		entity.setVorname(record.vorname.getString());
		entity.setStrasse(record.strasse.getString());
		entity.setPlz(record.plz.getString());
		entity.setOrt(record.ort.getString());
		entity.setTelefon(record.telefon.getString());
		entity.setAnlageDurch(record.anlBed.getString());
		// The two field names only appear in the warning text and name the FD fields read in the
		// same call.
		entity.setAnlageAm(timestamp(log, "ADRE-ANLDAT", "ADRE-ANL-UHR", record.anldat.getLong(), record.anlUhr.getLong()));
		entity.setLetzteAenderungManuellDurch(record.aenBed.getString());
		entity.setLetzteAenderungAm(timestamp(log, "ADRE-AENDAT", "ADRE-AEN-UHR", record.aendat.getLong(), record.aenUhr.getLong()));
	}

	/**
	 * Übernimmt die Felder des AUKO-Satzes in die Entität (ohne Schlüssel)
	 */
	static void fillAukoFromAUKO(Logger log, Auko entity, AUKO record) {
		// Unlike fillAdreFromADRE there is no ID check, since AUKO has no ID field, and the method
		// declares no exception.
		entity.setKundennummer(record.kdnr.getInt());
		entity.setKennzeichen(record.kennz.getString());
		entity.setStatus(record.status.getString());
		entity.setAnlageDurch(record.anlBed.getString());
		entity.setAnlageAm(timestamp(log, "AUKO-ANL-DAT", "AUKO-ANL-UHR", record.anlDat.getLong(), record.anlUhr.getLong()));
		entity.setLetzteAenderungDurch(record.aenBed.getString());
		entity.setLetzteAenderungAm(timestamp(log, "AUKO-AEN-DAT", "AUKO-AEN-UHR", record.aenDat.getLong(), record.aenUhr.getLong()));
	}
}
