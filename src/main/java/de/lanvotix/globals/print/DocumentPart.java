package de.lanvotix.globals.print;

/**
 * Teil (Exemplar) eines gedruckten Dokuments
 */
public enum DocumentPart {
    /**
     * Every printed document is either the original or a copy; there is no third part.
     */
    ORIGINAL,
    KOPIE
}
