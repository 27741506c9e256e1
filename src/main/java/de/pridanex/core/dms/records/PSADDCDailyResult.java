package de.pridanex.core.dms.records;

import java.nio.file.Path;

/**
 * Ergebnis des täglichen PSA-DDC-Exports
 *
 * @param file    erzeugte Datei oder null, wenn es nichts zu melden gab
 * @param records Anzahl der exportierten Sätze
 */
public record PSADDCDailyResult(Path file, int records) {
}
