/*
 * Maps the vehicle part of one DMS result line onto a bean that JAXB serializes field by field,
 * reading 16 fields in fixed order from an offset through CobolUtils.trimAndUnescape. Vehicle
 * number and VIN are read as NON_EMPTY; the other fields are read as NULL. Dates and mileage go
 * through CustomerBean.toDate and toInteger, so null values and "00000000" dates stay null.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.bean;

import de.lanvotix.cobol.CobolUtils;
import de.lanvotix.cobol.CobolUtils.FieldCharakteristic;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Fahrzeugdaten eines Datensatzes der WA-Kunden-/Fahrzeugabfrage (Felder 39 bis 54 einer Zeile des DMS).
 * Fahrzeugnummer und Fahrgestellnummer müssen belegt sein.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class VehicleBean {

	/**
	 * Read as NON_EMPTY and then parsed with Integer.parseInt, so a non-numeric value throws
	 * NumberFormatException.
	 */
	private int fahrzeugNr;
	/**
	 * Also read as NON_EMPTY, but kept as text.
	 */
	private String vin;
	private String kennzeichen;
	private String herstellerCode;
	private String modell;
	private String typ;
	private String motorcode;
	private String farbe;
	private Date erstzulassung;
	private Date auslieferung;
	/**
	 * Integer, so a missing mileage stays null instead of 0.
	 */
	private Integer kilometerstand;
	private Date kilometerDatum;
	private Date naechsteHu;
	private Date naechsteInspektion;
	private Date garantieEnde;
	private String bemerkung;

	/**
	 * Liest die Felder ab <code>offset</code>; Datumsfelder haben das Format yyyyMMdd, Schalter sind "J" oder "N".
	 */
	public static VehicleBean parse(String[] data, int offset) throws ParseException, CobolUtils.TransformationException {
		// A new strict format per call, as in CustomerBean; "20240230" throws ParseException
		// instead of becoming a March date.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		dateFormat.setLenient(false);
		VehicleBean bean = new VehicleBean();
		// The statement order is the field order. With offset 39, as the class comment gives,
		// indices 39 to 54 are read, so data needs at least offset + 16 entries.
		int col = offset;
		bean.fahrzeugNr = Integer.parseInt(CobolUtils.trimAndUnescape("FZNR", data[col++], FieldCharakteristic.NON_EMPTY));
		bean.vin = CobolUtils.trimAndUnescape("FIN", data[col++], FieldCharakteristic.NON_EMPTY);
		bean.kennzeichen = CobolUtils.trimAndUnescape("KENNZEICHEN", data[col++], FieldCharakteristic.NULL);
		bean.herstellerCode = CobolUtils.trimAndUnescape("HC", data[col++], FieldCharakteristic.NULL);
		bean.modell = CobolUtils.trimAndUnescape("MODELL", data[col++], FieldCharakteristic.NULL);
		bean.typ = CobolUtils.trimAndUnescape("TYP", data[col++], FieldCharakteristic.NULL);
		bean.motorcode = CobolUtils.trimAndUnescape("MOTORCODE", data[col++], FieldCharakteristic.NULL);
		bean.farbe = CobolUtils.trimAndUnescape("FARBE", data[col++], FieldCharakteristic.NULL);
		bean.erstzulassung = CustomerBean.toDate(dateFormat, CobolUtils.trimAndUnescape("ERSTZULASSUNG", data[col++], FieldCharakteristic.NULL));
		bean.auslieferung = CustomerBean.toDate(dateFormat, CobolUtils.trimAndUnescape("AUSLIEFERUNG", data[col++], FieldCharakteristic.NULL));
		// "12345" gives 12345; a value with a decimal point such as "12345.6" throws
		// NumberFormatException.
		bean.kilometerstand = CustomerBean.toInteger(CobolUtils.trimAndUnescape("KM-STAND", data[col++], FieldCharakteristic.NULL));
		bean.kilometerDatum = CustomerBean.toDate(dateFormat, CobolUtils.trimAndUnescape("KM-DATUM", data[col++], FieldCharakteristic.NULL));
		bean.naechsteHu = CustomerBean.toDate(dateFormat, CobolUtils.trimAndUnescape("HU", data[col++], FieldCharakteristic.NULL));
		bean.naechsteInspektion = CustomerBean.toDate(dateFormat, CobolUtils.trimAndUnescape("INSPEKTION", data[col++], FieldCharakteristic.NULL));
		bean.garantieEnde = CustomerBean.toDate(dateFormat, CobolUtils.trimAndUnescape("GARANTIE-ENDE", data[col++], FieldCharakteristic.NULL));
		bean.bemerkung = CobolUtils.trimAndUnescape("BEMERKUNG", data[col++], FieldCharakteristic.NULL);
		return bean;
	}
}
