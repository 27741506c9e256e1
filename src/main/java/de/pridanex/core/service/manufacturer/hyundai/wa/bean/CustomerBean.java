/*
 * Maps the customer part of one DMS result line, given as an array of string fields, onto a bean
 * that JAXB serializes field by field. It reads 39 fields in fixed order starting at an offset.
 * Every field passes through CobolUtils.trimAndUnescape; only the customer number is read as
 * NON_EMPTY. The helpers toDate and toInteger turn optional text into Date or Integer and keep
 * null as null; toDate also treats "00000000" as no date. VehicleBean reuses both helpers.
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
 * Kundendaten eines Datensatzes der WA-Kunden-/Fahrzeugabfrage (Felder 0 bis 38 einer Zeile des DMS).
 * Die Kundennummer muss belegt sein.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomerBean {

	/**
	 * Customer number, the only field read as NON_EMPTY; it is then parsed with Integer.parseInt,
	 * so a non-numeric value throws NumberFormatException.
	 */
	private int kdnr;
	private String kundenart;
	private String anrede;
	private String titel;
	private String vorname;
	private String name1;
	private String name2;
	private String name3;
	private String strasse;
	private String plz;
	private String ort;
	private String land;
	private String telefonPrivat;
	private String telefonGeschaeft;
	private String telefonMobil;
	private String fax;
	private String email;
	private Date geburtsdatum;
	private String sprache;
	private String ustIdNr;
	private String ansprechpartner;
	private String briefanrede;
	private boolean datenschutz;
	private Date datenschutzDatum;
	private boolean werbungPost;
	private boolean werbungTelefon;
	private boolean werbungEmail;
	private boolean werbungSms;
	private Date kundeSeit;
	private Date letzterBesuch;
	private String kundengruppe;
	private String rabattgruppe;
	private String zahlungsart;
	private boolean gesperrt;
	private String betreuer;
	/**
	 * Integer instead of int, so a missing branch stays null rather than 0.
	 */
	private Integer filiale;
	private String bemerkung;
	private Date aenderungsdatum;
	private boolean geloescht;

	/**
	 * Liest die Felder ab <code>offset</code>; Datumsfelder haben das Format yyyyMMdd, Schalter sind "J" oder "N".
	 */
	public static CustomerBean parse(String[] data, int offset) throws ParseException, CobolUtils.TransformationException {
		// A new format per call, because SimpleDateFormat keeps state and is not thread-safe.
		// Strict mode rejects "20230230" instead of rolling it over into March.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		dateFormat.setLenient(false);
		CustomerBean bean = new CustomerBean();
		// col advances once per statement, so the order of the statements below is the field order
		// of the line. Moving or inserting one shifts every later field. data needs at least
		// offset + 39 entries or an ArrayIndexOutOfBoundsException is thrown.
		int col = offset;
		bean.kdnr = Integer.parseInt(CobolUtils.trimAndUnescape("KDNR", data[col++], FieldCharakteristic.NON_EMPTY));
		bean.kundenart = CobolUtils.trimAndUnescape("KUNDENART", data[col++], FieldCharakteristic.NULL);
		bean.anrede = CobolUtils.trimAndUnescape("ANREDE", data[col++], FieldCharakteristic.NULL);
		bean.titel = CobolUtils.trimAndUnescape("TITEL", data[col++], FieldCharakteristic.NULL);
		bean.vorname = CobolUtils.trimAndUnescape("VORNAME", data[col++], FieldCharakteristic.NULL);
		bean.name1 = CobolUtils.trimAndUnescape("NAME1", data[col++], FieldCharakteristic.NULL);
		bean.name2 = CobolUtils.trimAndUnescape("NAME2", data[col++], FieldCharakteristic.NULL);
		bean.name3 = CobolUtils.trimAndUnescape("NAME3", data[col++], FieldCharakteristic.NULL);
		bean.strasse = CobolUtils.trimAndUnescape("STRASSE", data[col++], FieldCharakteristic.NULL);
		bean.plz = CobolUtils.trimAndUnescape("PLZ", data[col++], FieldCharakteristic.NULL);
		bean.ort = CobolUtils.trimAndUnescape("ORT", data[col++], FieldCharakteristic.NULL);
		bean.land = CobolUtils.trimAndUnescape("LAND", data[col++], FieldCharakteristic.NULL);
		bean.telefonPrivat = CobolUtils.trimAndUnescape("TELP", data[col++], FieldCharakteristic.NULL);
		bean.telefonGeschaeft = CobolUtils.trimAndUnescape("TELG", data[col++], FieldCharakteristic.NULL);
		bean.telefonMobil = CobolUtils.trimAndUnescape("TELA", data[col++], FieldCharakteristic.NULL);
		bean.fax = CobolUtils.trimAndUnescape("FAX", data[col++], FieldCharakteristic.NULL);
		bean.email = CobolUtils.trimAndUnescape("EMAIL", data[col++], FieldCharakteristic.NULL);
		// Example: "19800115" becomes 15 January 1980 at midnight in the default time zone; null
		// or "00000000" give null.
		bean.geburtsdatum = toDate(dateFormat, CobolUtils.trimAndUnescape("GEBDAT", data[col++], FieldCharakteristic.NULL));
		bean.sprache = CobolUtils.trimAndUnescape("SPRACHE", data[col++], FieldCharakteristic.NULL);
		bean.ustIdNr = CobolUtils.trimAndUnescape("USTIDNR", data[col++], FieldCharakteristic.NULL);
		bean.ansprechpartner = CobolUtils.trimAndUnescape("ANSPRECHPARTNER", data[col++], FieldCharakteristic.NULL);
		bean.briefanrede = CobolUtils.trimAndUnescape("BRIEFANREDE", data[col++], FieldCharakteristic.NULL);
		// A flag is true only for exactly "J" after unescaping; "N", null or any other text give
		// false. The same rule holds for the advertising, lock and deleted flags below.
		bean.datenschutz = "J".equals(CobolUtils.trimAndUnescape("DATENSCHUTZ", data[col++], FieldCharakteristic.NULL));
		bean.datenschutzDatum = toDate(dateFormat, CobolUtils.trimAndUnescape("DATENSCHUTZ-DATUM", data[col++], FieldCharakteristic.NULL));
		bean.werbungPost = "J".equals(CobolUtils.trimAndUnescape("WERBUNG-POST", data[col++], FieldCharakteristic.NULL));
		bean.werbungTelefon = "J".equals(CobolUtils.trimAndUnescape("WERBUNG-TEL", data[col++], FieldCharakteristic.NULL));
		bean.werbungEmail = "J".equals(CobolUtils.trimAndUnescape("WERBUNG-EMAIL", data[col++], FieldCharakteristic.NULL));
		bean.werbungSms = "J".equals(CobolUtils.trimAndUnescape("WERBUNG-SMS", data[col++], FieldCharakteristic.NULL));
		bean.kundeSeit = toDate(dateFormat, CobolUtils.trimAndUnescape("KUNDE-SEIT", data[col++], FieldCharakteristic.NULL));
		bean.letzterBesuch = toDate(dateFormat, CobolUtils.trimAndUnescape("LETZTER-BESUCH", data[col++], FieldCharakteristic.NULL));
		bean.kundengruppe = CobolUtils.trimAndUnescape("KUNDENGRUPPE", data[col++], FieldCharakteristic.NULL);
		bean.rabattgruppe = CobolUtils.trimAndUnescape("RABATTGRUPPE", data[col++], FieldCharakteristic.NULL);
		bean.zahlungsart = CobolUtils.trimAndUnescape("ZAHLUNGSART", data[col++], FieldCharakteristic.NULL);
		bean.gesperrt = "J".equals(CobolUtils.trimAndUnescape("SPERRE", data[col++], FieldCharakteristic.NULL));
		bean.betreuer = CobolUtils.trimAndUnescape("BETREUER", data[col++], FieldCharakteristic.NULL);
		// A non-numeric branch such as "1a" throws NumberFormatException from Integer.valueOf.
		bean.filiale = toInteger(CobolUtils.trimAndUnescape("FILIALE", data[col++], FieldCharakteristic.NULL));
		bean.bemerkung = CobolUtils.trimAndUnescape("BEMERKUNG", data[col++], FieldCharakteristic.NULL);
		bean.aenderungsdatum = toDate(dateFormat, CobolUtils.trimAndUnescape("AENDERUNGSDATUM", data[col++], FieldCharakteristic.NULL));
		bean.geloescht = "J".equals(CobolUtils.trimAndUnescape("GELOESCHT", data[col++], FieldCharakteristic.NULL));
		return bean;
	}

	/**
	 * Package-visible so VehicleBean can share it; "12" gives 12, "12a" throws
	 * NumberFormatException, and null stays null.
	 */
	static Integer toInteger(String value) {
		return value == null ? null : Integer.valueOf(value);
	}

	/**
	 * Any other text goes through the given format. With the strict format from parse, month 13 as
	 * in "20241301" throws ParseException.
	 */
	static Date toDate(SimpleDateFormat dateFormat, String value) throws ParseException {
		// "00000000" steht im DMS für ein leeres Datum
		return value == null || "00000000".equals(value) ? null : dateFormat.parse(value);
	}
}
