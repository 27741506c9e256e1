/*
 * Immutable workshop order: company, order number and date are fixed in the constructor and can
 * only be read afterwards. No equals or hashCode is defined, so instances compare by identity.
 */
package de.bravania.shared.entity.werkstatt;

import java.time.LocalDate;

/**
 * Werkstattauftrag des DMS
 */
public class Auftrag {

	private final int firma;
	private final int auftragsnummer;
	private final LocalDate datum;

	public Auftrag(int firma, int auftragsnummer, LocalDate datum) {
		this.firma = firma;
		this.auftragsnummer = auftragsnummer;
		this.datum = datum;
	}

	public int getFirma() {
		return firma;
	}

	public int getAuftragsnummer() {
		return auftragsnummer;
	}

	public LocalDate getDatum() {
		return datum;
	}
}
