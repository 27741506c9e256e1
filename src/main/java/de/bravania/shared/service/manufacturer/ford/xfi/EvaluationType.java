package de.bravania.shared.service.manufacturer.ford.xfi;

/**
 * Auswertemöglichkeiten der XFI Schnittstelle
 */
public enum EvaluationType {

	/** Basis Auswertung (Fehlersymptome und R-Codes) */
	BASIC,

	/** Mock-Modus (Diagnosedatenbank ohne bestehende Verbindung, ohne bestellen von Teilen, d.h. im BTZ-Backoffice werden 33er Teile erzeugt) */
	MOCK,

	/** TPPS Auswertemöglichkeiten, Phase 1 - Diagnose und Kostenansatz erstellen */
	PHASE1,

	/** TPPS Auswertemöglichkeiten, Phase 2 - Kostenansatz wird bestellt */
	PHASE2
}
