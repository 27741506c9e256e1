package de.pridanex.core.service.manufacturer.ford;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Hilfsmethoden für XML-Datentypen der Ford-Schnittstellen.
 */
public final class XMLUtils {

	private XMLUtils() {
	}

	/**
	 * Wie {@link #createXMLGregorianCalendar(Date, boolean, boolean)} für ein Datum ohne Uhrzeit
	 * (Mitternacht in der Zeitzone des Servers).
	 */
	public static XMLGregorianCalendar createXMLGregorianCalendar(LocalDate date, boolean withTime, boolean withTimezone) {
		// Both this conversion and the GregorianCalendar below use the server's default zone, so
		// the calendar day stays the same. A null date passes through as null.
		return createXMLGregorianCalendar(date == null ? null : Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant()), withTime, withTimezone);
	}

	/**
	 * Wandelt ein Datum in einen XML-Kalender.
	 *
	 * @param date         Datum; <code>null</code> ergibt <code>null</code>
	 * @param withTime     mit Uhrzeit (sonst nur das Datum, z.B. "2024-03-01")
	 * @param withTimezone mit Zeitzonenangabe
	 */
	public static XMLGregorianCalendar createXMLGregorianCalendar(Date date, boolean withTime, boolean withTimezone) {
		if (date == null) {
			return null;
		}
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		DatatypeFactory factory;
		try {
			factory = DatatypeFactory.newInstance();
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException("Keine DatatypeFactory verfügbar", e);
		}
		// Offset in minutes including daylight saving, e.g. (3600000 + 3600000) / 60000 = 120 in
		// summer at UTC+1. FIELD_UNDEFINED leaves the zone out.
		int timezone = withTimezone ? (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000 : DatatypeConstants.FIELD_UNDEFINED;
		if (!withTime) {
			// Calendar months are zero-based, hence the +1.
			return factory.newXMLGregorianCalendarDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
					calendar.get(Calendar.DAY_OF_MONTH), timezone);
		}
		// Milliseconds are left undefined, so fractional seconds are never written.
		return factory.newXMLGregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), DatatypeConstants.FIELD_UNDEFINED, timezone);
	}
}
