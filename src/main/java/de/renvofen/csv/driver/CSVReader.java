package de.renvofen.csv.driver;

import de.renvofen.csv.driver.parser.CSVParser;
import de.renvofen.csv.driver.parser.ParserException;

import java.io.IOException;
import java.io.Reader;

/**
 * Steps through the records of a CSV file; values are read by column name.
 */
public class CSVReader implements AutoCloseable {

    private final Reader in;
    private final CSVParser parser;
    private final CSVMetaData metaData;
    private String[] record;

    CSVReader(Reader in, CSVParser parser, CSVMetaData metaData) {
        this.in = in;
        this.parser = parser;
        this.metaData = metaData;
    }

    public CSVMetaData getCSVMetaData() {
        return metaData;
    }

    /** Moves to the next record; false at the end of the file. Empty lines are skipped. */
    public boolean next() throws IOException, ParserException {
        do {
            record = parser.nextRecord();
        } while (record != null && record.length == 1 && record[0].isEmpty());
        return record != null;
    }

    /** The value of the column in the current record, null if the record is shorter. */
    public String getString(String column) {
        int index = metaData.getColumnIndexFor(column);
        // The column is checked before the record, so an unknown name throws even before the first
        // next().
        if (index < 0) {
            throw new IllegalArgumentException("Unbekannte Spalte: " + column);
        }
        if (record == null) {
            throw new IllegalStateException("Kein aktueller Datensatz");
        }
        // Missing trailing fields give null rather than an exception.
        return index < record.length ? record[index] : null;
    }

    /** The value as integer; null if it is empty. */
    public Integer getInt(String column) throws ValueFormatException {
        String value = getString(column);
        // Both null and blank give null.
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new ValueFormatException("Spalte " + column + " ist keine Zahl: '" + value + "'", e);
        }
    }

    @Override
    public void close() {
        // Closing failures are ignored so that use in try-with-resources does not throw.
        try {
            in.close();
        } catch (IOException e) {
            // nichts mehr zu tun
        }
    }
}
