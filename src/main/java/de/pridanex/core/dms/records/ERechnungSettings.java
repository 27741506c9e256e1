package de.pridanex.core.dms.records;

/**
 * Einstellungen der elektronischen Rechnung einer Firma
 *
 * @param enabled Versand elektronischer Rechnungen aktiv
 * @param format  Format der Rechnung (z.B. XRECHNUNG, ZUGFERD)
 */
public record ERechnungSettings(boolean enabled, String format) {
}
