package de.pridanex.core.service.manufacturer.ford;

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
		XMLGregorianCalendar xml;
		try {
			xml = DatatypeFactory.newInstance().newXMLGregorianCalendar(calendar);
		} catch (DatatypeConfigurationException e) {
			throw new IllegalStateException("Keine DatatypeFactory verfügbar", e);
		}
		if (!withTime) {
			xml = xml.normalize();
			xml.setYear(calendar.get(Calendar.YEAR));
			xml.setMonth(calendar.get(Calendar.MONTH) + 1);
			xml.setDay(calendar.get(Calendar.DAY_OF_MONTH));
			xml.setTime(DatatypeConstants.FIELD_UNDEFINED, DatatypeConstants.FIELD_UNDEFINED, DatatypeConstants.FIELD_UNDEFINED);
		}
		xml.setMillisecond(DatatypeConstants.FIELD_UNDEFINED);
		if (!withTimezone) {
			xml.setTimezone(DatatypeConstants.FIELD_UNDEFINED);
		}
		return xml;
	}
}
