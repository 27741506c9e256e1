/*
 * Serializable bean holding a DMS company number and name; toString joins the two with a space, so
 * number 2 with no name set gives "2 null".
 */
package de.pridanex.api.dms.bean;

import java.io.Serializable;

/**
 * Eine Firma (Mandant) des DMS.
 */
public class Firma implements Serializable {

	private static final long serialVersionUID = 1L;

	private int firmenNr;
	private String bezeichnung;

	public int getFirmenNr() {
		return firmenNr;
	}

	public void setFirmenNr(int firmenNr) {
		this.firmenNr = firmenNr;
	}

	public String getBezeichnung() {
		return bezeichnung;
	}

	public void setBezeichnung(String bezeichnung) {
		this.bezeichnung = bezeichnung;
	}

	@Override
	public String toString() {
		return firmenNr + " " + bezeichnung;
	}
}
