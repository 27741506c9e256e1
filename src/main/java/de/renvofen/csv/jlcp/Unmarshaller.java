/*
 * Prepares reading of semicolon-separated, double-quoted CSV. unmarshall reads the header line,
 * resolves each column name to an entity field once, and hands the parser and this column-to-field
 * table to an EntityReader. That reader closes the given Reader.
 */
package de.renvofen.csv.jlcp;

import de.renvofen.csv.driver.parser.CSVParser;
import de.renvofen.csv.driver.parser.ParserException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Field;

/**
 * Turns CSV data into entities of its {@link JLCPContext}.
 */
public class Unmarshaller {

    private final JLCPContext context;

    Unmarshaller(JLCPContext context) {
        this.context = context;
    }

    /** Reads the header line and returns the reader of the records. */
    public EntityReader unmarshall(Reader reader) throws CSVProcessingException {
        // The BufferedReader provides the mark and reset the parser needs to look ahead after a
        // quote.
        CSVParser parser = new CSVParser(new BufferedReader(reader), '"', ';');
        try {
            String[] header = parser.nextRecord();
            if (header == null) {
                throw new ParserException("Die CSV-Daten enthalten keine Kopfzeile");
            }
            // The array is indexed by column position. A null entry marks a column without a
            // matching field, and EntityReader skips it.
            Field[] columns = new Field[header.length];
            for (int i = 0; i < header.length; i++) {
                columns[i] = context.getField(header[i].trim());
            }
            return new EntityReader(reader, parser, context.getConstructor(), header, columns);
        } catch (IOException | ParserException e) {
            throw new CSVProcessingException("Fehler beim Lesen der CSV-Kopfzeile", e);
        }
    }
}
