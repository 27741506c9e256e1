package de.pridanex.core.dms.records;

/**
 * Einstellungen der Datenaustauschverwaltung (BCM) einer Firma: welche eingehenden Daten des
 * Herstellers übernommen werden
 */
public record DatenaustauschverwaltungBCM(boolean dtaInKomplettpakete, boolean dtaInArbeitswerte, boolean dtaInTeilepreismeldungen,
		boolean dtaInVistaOTD, boolean dtaInVistaOTDWers, boolean dtaInFahrzeugrechnungen) {
}
