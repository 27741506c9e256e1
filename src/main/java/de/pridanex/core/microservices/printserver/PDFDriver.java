package de.pridanex.core.microservices.printserver;

import de.lanvotix.globals.Version;

/**
 * Der PDF-Drucker, über den das DMS die Dokumente der Druckaufträge als PDF in das Spool-Verzeichnis
 * des {@link PrintService} schreibt.
 */
public interface PDFDriver {

    /** Prüft den Drucker und richtet ihn bei Bedarf ein */
    void start();

    /**
     * PrintService checks this before every job that prints to PDF and fails the job when it is
     * false.
     */
    boolean isPrinterReady();

    String getPrinterName();

    Version getDriverVersion();

    /** Grund, solange der Drucker nicht bereit ist, sonst null */
    String getPrinterNotReadReason();

    String getPrinterDriverName();

    /** Eine Testseite des Druckers ist im Spool-Verzeichnis angekommen */
    void testseiteErkannt();
}
