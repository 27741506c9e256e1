package de.pridanex.api.db.dmsmirror.csv;

import java.util.Date;

/**
 * Eine Zeile des Interessenten-Exports des DMS. Die Spalten füllen die gleichnamigen Felder
 * (z.B. "ANLAGE-AM-DATUM" → anlageAmDatum); der Export hat denselben Aufbau wie der Kunden-Export, die
 * Interessentennummer steht in "KDNR".
 */
public class CSVProspect {

	private int id;
	private int kdnr;
	private Date anlageAmDatum;
	/** Uhrzeit der Anlage als HHmmssSS */
	private Integer anlageAmUhrzeit;

	public int getId() {
		return id;
	}

	/**
	 * Returns the prospect number, which the export carries in the customer-number column KDNR.
	 */
	public int getNr() {
		return kdnr;
	}

	public Date getAnlageAmDatum() {
		return anlageAmDatum;
	}

	public Integer getAnlageAmUhrzeit() {
		return anlageAmUhrzeit;
	}
}
