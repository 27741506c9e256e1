package de.lanvotix.globals.print;

/**
 * Ausgabeart eines Druckauftrags
 */
public enum PrintVariation {
    /** Ausdruck auf dem angegebenen Drucker */
    DRUCKER,
    /** Vorschau am Client */
    VORSCHAU,
    /** Erzeugen einer PDF-Datei */
    PDF,
    /** Versand per E-Mail */
    MAIL
}
