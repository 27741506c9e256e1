/*
 * Lists the stages of print processing in order, each with a German description and an internal
 * id; ids rise with declaration order but leave gaps (10, 20, 30, 40, 90, 99), so ordinal() and
 * getInternalId() differ, for example 4 versus 90 for ABSCHLIESSEN.
 */
package de.lanvotix.globals.print;

public enum PrintState {

    VERARBEITUNG_COBOL("Verarbeitung durch das DMS", 10),
    WARTEN_AUF_PDF("Warten auf PDF-Erstellung", 20),
    XML_ERZEUGEN("E-Rechnung XML-Datei erstellen", 30),
    ZUGFERD_PDF_ERZEUGEN("ZUGFeRD PDF-Datei erstellen", 40),
    ABSCHLIESSEN("Abschluss der Verarbeitung", 90),
    ABGESCHLOSSEN("Abgeschlossen", 99);

    private String descritpion;
    private int internalId;

    private PrintState(String descritpion, int internalId) {
        this.descritpion = descritpion;
        this.internalId = internalId;
    }

    public String getDescritpion() {
        return descritpion;
    }

    public int getInternalId() {
        return internalId;
    }

}
