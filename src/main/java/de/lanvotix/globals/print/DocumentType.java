package de.lanvotix.globals.print;

/**
 * Belegart eines gedruckten Dokuments
 */
public enum DocumentType {
    RECHNUNG,
    GUTSCHRIFT,
    ANGEBOT,
    AUFTRAG,
    LIEFERSCHEIN,
    /**
     * Catch-all for every document type not listed above.
     */
    SONSTIGES
}
