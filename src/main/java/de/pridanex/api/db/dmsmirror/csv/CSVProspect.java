package de.pridanex.api.db.dmsmirror.csv;

import java.util.Date;

/**
 * Eine Zeile des Interessenten-Exports des DMS. Die Spalten füllen die gleichnamigen Felder
 * (z.B. "ANLAGE-AM-DATUM" → anlageAmDatum).
 */
public class CSVProspect {

	private int id;
	private int nr;
	private Date anlageAmDatum;
	/** Uhrzeit der Anlage als HHmmssSS */
	private Integer anlageAmUhrzeit;

	public int getId() {
		return id;
	}

	public int getNr() {
		return nr;
	}

	public Date getAnlageAmDatum() {
		return anlageAmDatum;
	}

	public Integer getAnlageAmUhrzeit() {
		return anlageAmUhrzeit;
	}
}
