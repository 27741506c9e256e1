package de.pridanex.api.db.dmsmirror.csv;

import java.util.Date;

/**
 * Eine Zeile des Kunden-Exports des DMS. Die Spalten füllen die gleichnamigen Felder
 * (z.B. "ANLAGE-AM-DATUM" → anlageAmDatum).
 */
public class CSVCustomer {

	private int id;
	private int kdnr;
	/**
	 * Date only; the time of day is held in anlageAmUhrzeit.
	 */
	private Date anlageAmDatum;
	/** Uhrzeit der Anlage als HHmmssSS */
	private String anlageAmUhrzeit;

	public int getId() {
		return id;
	}

	public int getKdnr() {
		return kdnr;
	}

	public Date getAnlageAmDatum() {
		return anlageAmDatum;
	}

	/**
	 * For example, "14305512" is 14:30:55 followed by 12.
	 */
	public String getAnlageAmUhrzeit() {
		return anlageAmUhrzeit;
	}
}
