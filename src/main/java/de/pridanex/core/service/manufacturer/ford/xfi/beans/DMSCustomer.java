/*
 * Turns one pipe-separated line of a CU customer file into a DMSCustomer with no setters. parse
 * splits the line into exactly 34 fields and reads them strictly in order through a running column
 * index, unescaping each through CobolUtils, mapping J/N/A/U consent codes via getDatenschutz and
 * parsing yyyyMMdd dates. After all fields are read it derives the salutation and enforces
 * cross-field rules: a required name depending on customer type, and city plus country when either
 * data-protection flag is set. Format problems, including CobolUtils transformation failures,
 * surface as DMSFormatException.
 */
package de.pridanex.core.service.manufacturer.ford.xfi.beans;

import de.pridanex.core.db.entity.StaticdataCountry;
import de.pridanex.core.service.manufacturer.ford.xfi.DMSFormatException;
import de.pridanex.core.utils.DateUtils;
import de.pridanex.core.utils.Utils;
import de.lanvotix.cobol.CobolUtils;
import de.lanvotix.cobol.CobolUtils.FieldCharakteristic;
import de.lanvotix.cobol.CobolUtils.TransformationException;
import de.bravania.shared.basedata.CustomerType;
import de.bravania.shared.basedata.Salutation;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entspricht genau einem Datensatz der CU-Datei.
 */
public class DMSCustomer {
	public final static Logger LOG = LoggerFactory.getLogger(DMSCustomer.class);
	
	/**
	 * Set from field 2 only: an exact "P", compared without trimming, gives PRIVAT; any other
	 * value gives GESCHAEFT.
	 */
	private CustomerType customerType;
	private String identNr;
	private String companyName;
	/**
	 * Customer number from field 5; parse throws on non-numeric text instead of leaving 0.
	 */
	private int kdnr;
	private boolean datenschutzHaendler;
	/**
	 * From and until dates stay null when their file field consists only of zeros; a from-date
	 * without an until-date is rejected, for dealer and Ford alike.
	 */
	private LocalDate datenschutzDatumHaendler;
	private LocalDate datenschutzBisDatumHaendler;
	/**
	 * True only for an exact "J" after trimAndUnescape; "N", any other letter or null all give
	 * false.
	 */
	private boolean datenschutzFord;
	private LocalDate datenschutzDatumFord;
	private LocalDate datenschutzBisDatumFord;
	/**
	 * Phone numbers pass through Utils.clearUnformattedPhoneNumber after unescaping, so the stored
	 * text may differ from the file text.
	 */
	private String telefonPrivat;
	/**
	 * Each Datenschutz field holds one of the four values getDatenschutz returns; after a
	 * successful parse none is null, because any other code throws.
	 */
	private Datenschutz datenschutzTelefonPrivatHaendler;
	private Datenschutz datenschutzTelefonPrivatFord;
	private String telefonGeschaeft;
	private Datenschutz datenschutzTelefonGeschaeftHaendler;
	private Datenschutz datenschutzTelefonGeschaeftFord;
	private String telefonMobil;
	private Datenschutz datenschutzTelefonMobilHaendler;
	private Datenschutz datenschutzTelefonMobilFord;
	private String email;
	private Datenschutz datenschutzEmailHaendler;
	private Datenschutz datenschutzEmailFord;
	private String strasse;
	private String ort;
	/**
	 * Not read from the field content: any non-null country field yields a fixed Germany entry,
	 * otherwise this stays null.
	 */
	private StaticdataCountry land;
	/**
	 * Null both when absent and when the field holds only zeros.
	 */
	private String plz;
	private String vorname;
	private String nachname;
	private String anrede;
	/**
	 * Derived from anrede after all fields are read; null exactly when anrede is null.
	 */
	private Salutation salutation;
	/**
	 * Read from C61SOLD-ANRNAME, whereas anrede comes from C61SOLD-BANR.
	 */
	private String title;
	
	private Datenschutz datenschutzPostHaendler;
	private Datenschutz datenschutzPostFord;
	private String fordId;

	/**
	 * Passes no expected header, so the marker in field 1 is not compared against anything.
	 */
	public static DMSCustomer parse(final String line, final boolean isHistory) throws DMSFormatException {
		return parse(line, null, isHistory);
	}
	
	/**
	 * Fields are consumed left to right through col++, so adding or removing one read shifts every
	 * later field; the count check guards only the total.
	 */
	public static DMSCustomer parse(final String line, final String headerName, final boolean isHistory) throws DMSFormatException {
		// A null line fails here with NullPointerException, not with DMSFormatException.
		Objects.requireNonNull(line, "Die übermittelten Daten waren leer");
		
		final int cols = 34;
		// The limit -1 keeps trailing empty fields: "A|B|" yields three values instead of two, so
		// lines ending in empty columns still count 34.
		final String[] values = line.split("\\|", -1);
		// Checked before any field is read, so every values[col++] below stays within the array.
		if (values.length != cols)
			throw new DMSFormatException(MessageFormat.format("Falsche Anzahl Datenfelder. Erwartet: {0}, Tatsächlich: {1}", cols, values.length));
		
		// Filled field by field below; when any step throws, the partly filled object is dropped
		// and never returned.
		final DMSCustomer entity = new DMSCustomer();
		
		// A CobolUtils TransformationException from any field lands in the catch at the end and is
		// rewrapped.
		try {
			// Feld 1 Datentypmarkierung
			int col = 0;
			String s = null;
			s = CobolUtils.trimAndUnescape("HEADER", values[col++], FieldCharakteristic.NON_EMPTY);
			// Only checked when a header name is given; the comparison is exact and
			// case-sensitive.
			if (headerName != null && !headerName.equals(s))
				throw new DMSFormatException(MessageFormat.format("Falsche Datentypmarkierung. Erwartet: {0}, Tatsächlich: {1}", headerName, s));
			
			// Feld 2 I 1 X Customer Type: P - Private Customer, sonst Fleet Customer
			if ("P".equals(values[col++]))	
				entity.customerType = CustomerType.PRIVAT;
			else
				entity.customerType = CustomerType.GESCHAEFT;
			
			// Feld 3 I 30 X Business Partner Ident-Nummer
			entity.identNr = CobolUtils.trimAndUnescape("C61SOLD-IDENT", values[col++], FieldCharakteristic.NULL);		
			
			// Feld 4 I 50 X Name (Private) Bzw Firma (FLEET)
			entity.companyName = CobolUtils.trimAndUnescape("C61SOLD-NAME", values[col++], FieldCharakteristic.NULL);
			
			// Feld 5 I 6 Kundennummer des Händlers
			s = CobolUtils.trimAndUnescape(values[col++]);
			// s goes through trimAndUnescape a second time before parsing; non-numeric text such
			// as "12A" makes parseInt throw, which becomes a DMSFormatException that quotes the
			// value.
			try {
				entity.kdnr = Integer.parseInt(CobolUtils.trimAndUnescape(s));
			} catch (NumberFormatException e) {
				throw new DMSFormatException("Inhalt von 'C61SOLD-KDNR' war nicht numerisch: " + s, e);
			}
			
			// Feld 6 I 1 J: ja, N: nein
			entity.datenschutzHaendler = "J".equals(CobolUtils.trimAndUnescape("C61SOLD-DATENSCHUTZ-HDL", values[col++], FieldCharakteristic.NON_EMPTY));
			
			// Feld 7 I 8 JJJJMMTT
			s = CobolUtils.trimAndUnescape(values[col++]);
			// A field made only of zeros, such as "00000000", means no date and leaves the field
			// null; any other text must parse with the yyyyMMdd formatter, so "abc" throws.
			try {
				if (!s.matches("0+")) 
					entity.datenschutzDatumHaendler = LocalDate.parse(s, DateUtils.dateTimeFormatter_yyyyMMdd);
			} catch (DateTimeParseException e) {
				throw new DMSFormatException("Inhalt von 'C61SOLD-DATENSCHUTZ-AB-HDL' enthielt kein gültiges Datum: " + s, e);
			}
			
			// Feld 8 I 8 JJJJMMTT
			s = CobolUtils.trimAndUnescape(values[col++]);
			// Must run after the from-date: zeros are accepted only if the from-date stayed null,
			// so zeros in both fields pass, but a real from-date with a zero until-date throws.
			try {
				if (!s.matches("0+")) 
					entity.datenschutzBisDatumHaendler = LocalDate.parse(s, DateUtils.dateTimeFormatter_yyyyMMdd);
				else if (entity.datenschutzDatumHaendler != null)
					throw new DMSFormatException("Mit 'C61SOLD-DATENSCHUTZ-AB-HDL' wurde ein DS-Datum angegeben, aber mit 'C61SOLD-DATENSCHUTZ-BIS-HDL' wurd kein Ende-Datum angegeben");
			} catch (DateTimeParseException e) {
				// The DMSFormatException thrown just above is not a DateTimeParseException, so
				// this catch lets it through unchanged.
				throw new DMSFormatException("Inhalt von 'C61SOLD-DATENSCHUTZ-BIS-HDL' enthielt kein gültiges Datum: " + s, e);
			}
			
			// Feld 9 I 1 J: ja, N: nein
			entity.datenschutzFord = "J".equals(CobolUtils.trimAndUnescape("C61SOLD-DATENSCHUTZ-FORD", values[col++], FieldCharakteristic.NON_EMPTY));
			
			// Feld 10 I 8 JJJJMMTT
			s = CobolUtils.trimAndUnescape(values[col++]);
			// Same zeros-mean-no-date rule as the dealer from-date.
			try {
				if (!s.matches("0+")) 
						entity.datenschutzDatumFord = LocalDate.parse(s, DateUtils.dateTimeFormatter_yyyyMMdd);
			} catch (DateTimeParseException e) {
				throw new DMSFormatException("Inhalt von 'C61SOLD-DATENSCHUTZ-AB-FORD' enthielt kein gültiges Datum: " + s, e);
			}
			
			// Feld 11 I 8 JJJJMMTT
			s = CobolUtils.trimAndUnescape(values[col++]);
			// Same pairing rule as for the dealer: a Ford from-date requires a non-zero
			// until-date.
			try {
				if (!s.matches("0+"))
					entity.datenschutzBisDatumFord = LocalDate.parse(s, DateUtils.dateTimeFormatter_yyyyMMdd);
				else if (entity.datenschutzDatumFord != null)
					throw new DMSFormatException("Mit 'C61SOLD-DATENSCHUTZ-AB-FORD' wurde ein DS-Datum angegeben, aber mit 'C61SOLD-DATENSCHUTZ-BIS-FORD' wurd kein Ende-Datum angegeben");
			} catch (DateTimeParseException e) {
				throw new DMSFormatException("Inhalt von 'C61SOLD-DATENSCHUTZ-BIS-FORD' enthielt kein gültiges Datum: " + s, e);
			}
			
			// Feld 12 I 20 X Privat-Telefon
			entity.telefonPrivat = Utils.clearUnformattedPhoneNumber(CobolUtils.trimAndUnescape("C61SOLD-TELP", values[col++], FieldCharakteristic.NULL));
			
			// Feld 13 I 1 X Einverständnis: J = ja, N = nein, U = unbekannt, A = anonym
			entity.datenschutzTelefonPrivatHaendler = getDatenschutz("C61SOLD-TELP-JN-HDL", CobolUtils.trimAndUnescape("C61SOLD-TELP-JN-HDL", values[col++], FieldCharakteristic.NON_EMPTY));
			
			// Feld 14 I 1 X Einverständnis: J = ja, N = nein, U = unbekannt, A = anonym
			entity.datenschutzTelefonPrivatFord = getDatenschutz("C61SOLD-TELP-JN-FORD", CobolUtils.trimAndUnescape("C61SOLD-TELP-JN-FORD", values[col++], FieldCharakteristic.NON_EMPTY));
			
			// Feld 15 I 20 X Geschäfts-Telefon
			entity.telefonGeschaeft = Utils.clearUnformattedPhoneNumber(CobolUtils.trimAndUnescape("C61SOLD-TELG", values[col++], FieldCharakteristic.NULL));
			
			// Feld 16 I 1 X Einverständnis: J = ja, N = nein, U = unbekannt, A = anonym
			entity.datenschutzTelefonGeschaeftHaendler = getDatenschutz("C61SOLD-TELG-JN-HDL", CobolUtils.trimAndUnescape("C61SOLD-TELG-JN-HDL", values[col++], FieldCharakteristic.NON_EMPTY));
			
			// Feld 17 I 1 X Einverständnis: J = ja, N = nein, U = unbekannt, A = anonym
			entity.datenschutzTelefonGeschaeftFord = getDatenschutz("C61SOLD-TELG-JN-FORD", CobolUtils.trimAndUnescape("C61SOLD-TELG-JN-FORD", values[col++], FieldCharakteristic.NON_EMPTY));
			
			// Feld 18 I 20 X Mobil-Telefon
			entity.telefonMobil = Utils.clearUnformattedPhoneNumber(CobolUtils.trimAndUnescape("C61SOLD-TELA", values[col++], FieldCharakteristic.NULL));
			
			// Feld 19 I 1 X Einverständnis: J = ja, N = nein, U = unbekannt, A = anonym
			entity.datenschutzTelefonMobilHaendler = getDatenschutz("C61SOLD-TELA-JN-HDL", CobolUtils.trimAndUnescape("C61SOLD-TELA-JN-HDL", values[col++], FieldCharakteristic.NON_EMPTY));
			
			// Feld 20 I 1 X Einverständnis: J = ja, N = nein, U = unbekannt, A = anonym
			entity.datenschutzTelefonMobilFord = getDatenschutz("C61SOLD-TELA-JN-FORD", CobolUtils.trimAndUnescape("C61SOLD-TELA-JN-FORD", values[col++], FieldCharakteristic.NON_EMPTY));
			
			// Feld 21 I 100 X e-mail
			entity.email = CobolUtils.trimAndUnescape("C61SOLD-EMAIL", values[col++], FieldCharakteristic.NULL);
			
			// Feld 22 I 1 X Einverständnis: J = ja, N = nein, U = unbekannt, A = anonym
			entity.datenschutzEmailHaendler = getDatenschutz("C61SOLD-EMAIL-JN-HDL", CobolUtils.trimAndUnescape("C61SOLD-EMAIL-JN-HDL", values[col++], FieldCharakteristic.NON_EMPTY));
			
			// Feld 23 I 1 X Einverständnis: J = ja, N = nein, U = unbekannt, A = anonym
			entity.datenschutzEmailFord = getDatenschutz("C61SOLD-EMAIL-JN-FORD", CobolUtils.trimAndUnescape("C61SOLD-EMAIL-JN-FORD", values[col++], FieldCharakteristic.NON_EMPTY));
			
			// Feld 24 I 40 X Straße
			entity.strasse = CobolUtils.trimAndUnescape("C61SOLD-STRASSE", values[col++], FieldCharakteristic.NULL);
	
			// Feld 25 I 30 X Stadt, Ort
			entity.ort = CobolUtils.trimAndUnescape("C61SOLD-ORT", values[col++], FieldCharakteristic.NULL);
			
			// Feld 26 I 4 X Land - wenn angegeben, wird immer Deutschland übernommen
			s = CobolUtils.trimAndUnescape("C61SOLD-LAND", values[col++], FieldCharakteristic.NULL);
			// Only presence matters; the text itself is not examined.
			if (s != null)
				entity.land = new StaticdataCountry("Germany", "Deutschland", 12, "DE", "DEU", "", "", "", "", "", "");
			
			// Feld 27 I 5 X Postleitzahl, nur Nullen gilt als leer
			entity.plz = CobolUtils.trimAndUnescape("C61SOLD-PLZ", values[col++], FieldCharakteristic.NULL);
			// The anchored pattern needs only zeros from start to end, so "00000" becomes null
			// while "00100" is kept.
			if (entity.plz != null && entity.plz.matches("^0+$"))
				entity.plz = null;
			
			// Feld 28 I 35 X First Name
			entity.vorname = CobolUtils.trimAndUnescape("C61SOLD-VORNAME", values[col++], FieldCharakteristic.NULL);
			
			// Feld 29 I 35 X Last Name
			entity.nachname = CobolUtils.trimAndUnescape("C61SOLD-NACHNAME", values[col++], FieldCharakteristic.NULL);
	
			// Feld 30 I 20 X Titel
			entity.title = CobolUtils.trimAndUnescape("C61SOLD-ANRNAME", values[col++], FieldCharakteristic.NULL);
			
			// Feld 31 Anrede (BANR)
			entity.anrede = CobolUtils.trimAndUnescape("C61SOLD-BANR", values[col++], FieldCharakteristic.NULL);
	
			// Feld 32 I 1 X Einverständnis: J = ja, N = nein, U = unbekannt, A = anonym
			entity.datenschutzPostHaendler = getDatenschutz("C61SOLD-POST-JN-HDL", CobolUtils.trimAndUnescape("C61SOLD-POST-JN-HDL", values[col++], FieldCharakteristic.NON_EMPTY));
			
			// Feld 33 I 1 X Einverständnis: J = ja, N = nein, U = unbekannt, A = anonym
			entity.datenschutzPostFord = getDatenschutz("C61SOLD-POST-JN-FORD", CobolUtils.trimAndUnescape("C61SOLD-POST-JN-FORD", values[col++], FieldCharakteristic.NON_EMPTY));
			
			// Feld 34 Ford-ID
			entity.fordId = CobolUtils.trimAndUnescape("C61SOLD-FORD-ID", values[col++], FieldCharakteristic.NULL);
			
			// Ableiten der Anrede (Feld C61SOLD-BANR)
			if (entity.anrede != null) {
				// Alle Anreden überprüfen
				switch (entity.anrede.toLowerCase()) {
					// Matched on the lowercased text, so "HERRN" and "Herr" both give HERR; any
					// other non-null value falls to UNBEKANNT.
					case "herr":
					case "herrn":
						entity.salutation = Salutation.HERR;
						break;
					case "frau":
					case "fräulein":
						entity.salutation = Salutation.FRAU;
						break;
					case "firma":
					case "autohaus":
						entity.salutation = Salutation.FIRMA;
						break;
					default:
						entity.salutation = Salutation.UNBEKANNT;
				}
			} else 
				entity.salutation = null;
			
			// Kundentyp
			if (entity.customerType == CustomerType.GESCHAEFT) {
				// These cross-field checks run only after every field was read, so field-level
				// errors are reported first. Business customers need a company name and private
				// ones a last name; after that, when either consent flag is true, both city and
				// country must be present, and country is set only if field 26 was given.
				if (!Utils.ensureNotEmpty(entity.companyName))
					throw new DMSFormatException("Geschäftskunde: 'C61SOLD-NAME' wurde nicht angegeben. Bei einem Geschäftskunden ist dieses Feld obligatorisch");
			} else {
				if (!Utils.ensureNotEmpty(entity.nachname))
					throw new DMSFormatException("Privatkunde: 'C61SOLD-NACHNAME' wurde nicht angegeben. Bei einem Privatkunden ist dieses Feld obligatorisch");
			}
			
			// Ort und Land
			if ((entity.isDatenschutzFord() || entity.isDatenschutzHaendler()) && (entity.land == null || entity.ort == null))
				throw new DMSFormatException("'C61SOLD-ORT' und 'C61SOLD-LAND' sind obligatorisch wenn die Adresse ausgegeben werden soll was bei diesem Datensatz der Fall wäre");
		} catch (TransformationException e) {
			// Keeps the CobolUtils failure as the cause of the DMSFormatException.
			throw new DMSFormatException(e);
		}
		
		// Reached only when every field and cross-field check has passed.
		return entity;
	}
	
	/**
	 * Matches the single-letter codes case-sensitively; a lowercase "j", an empty string or null
	 * falls to the else branch and throws, naming fieldName and the value in the message.
	 */
	private static Datenschutz getDatenschutz(final String fieldName, final String value) throws DMSFormatException {
		if ("J".equals(value))
			return Datenschutz.FREIGABE;
		else if ("N".equals(value))
			return Datenschutz.ABLEHNUNG;
		else if ("A".equals(value))
			return Datenschutz.ANONYM;
		else if ("U".equals(value))
			return Datenschutz.UNBEKANNT;
		else {
			throw new DMSFormatException("Unbekannte Datenschutzausprägung '" + value + "' für Feld '" + fieldName + "'");
		}
	}
	
	/**
	 * Private, so instances come only from parse, which sets the fields directly.
	 */
	private DMSCustomer() {
	}

	public CustomerType getCustomerType() {
		return customerType;
	}

	public String getIdentNr() {
		return identNr;
	}

	public String getCompanyName() {
		return companyName;
	}

	public int getKdnr() {
		return kdnr;
	}

	public boolean isDatenschutzHaendler() {
		return datenschutzHaendler;
	}

	public LocalDate getDatenschutzDatumHaendler() {
		return datenschutzDatumHaendler;
	}

	public String getTelefonPrivat() {
		return telefonPrivat;
	}

	public String getTelefonGeschaeft() {
		return telefonGeschaeft;
	}

	public String getTelefonMobil() {
		return telefonMobil;
	}

	public String getEmail() {
		return email;
	}

	public String getStrasse() {
		return strasse;
	}

	public String getOrt() {
		return ort;
	}

	public StaticdataCountry getLand() {
		return land;
	}

	public String getPlz() {
		return plz;
	}

	public String getVorname() {
		return vorname;
	}

	public String getNachname() {
		return nachname;
	}

	public Salutation getSalutation() {
		return salutation;
	}

	public String getAnrede() {
		return anrede;
	}

	public String getTitle() {
		return title;
	}

	public String getFordId() {
		return fordId;
	}

	public LocalDate getDatenschutzBisDatumHaendler() {
		return datenschutzBisDatumHaendler;
	}

	public LocalDate getDatenschutzDatumFord() {
		return datenschutzDatumFord;
	}

	public LocalDate getDatenschutzBisDatumFord() {
		return datenschutzBisDatumFord;
	}

	public boolean isDatenschutzFord() {
		return datenschutzFord;
	}

	public Datenschutz getDatenschutzTelefonPrivatHaendler() {
		return datenschutzTelefonPrivatHaendler;
	}

	public Datenschutz getDatenschutzTelefonPrivatFord() {
		return datenschutzTelefonPrivatFord;
	}

	public Datenschutz getDatenschutzTelefonGeschaeftHaendler() {
		return datenschutzTelefonGeschaeftHaendler;
	}

	public Datenschutz getDatenschutzTelefonGeschaeftFord() {
		return datenschutzTelefonGeschaeftFord;
	}

	public Datenschutz getDatenschutzTelefonMobilHaendler() {
		return datenschutzTelefonMobilHaendler;
	}

	public Datenschutz getDatenschutzTelefonMobilFord() {
		return datenschutzTelefonMobilFord;
	}

	public Datenschutz getDatenschutzEmailHaendler() {
		return datenschutzEmailHaendler;
	}

	public Datenschutz getDatenschutzEmailFord() {
		return datenschutzEmailFord;
	}

	public Datenschutz getDatenschutzPostHaendler() {
		return datenschutzPostHaendler;
	}

	public Datenschutz getDatenschutzPostFord() {
		return datenschutzPostFord;
	}
}
