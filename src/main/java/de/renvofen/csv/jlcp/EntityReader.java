/*
 * Maps each CSV record onto a new entity by position. Value i goes to columns[i], the field
 * matched from header i, or nowhere if that entry is null. read skips blank lines, creates the
 * entity with the no-argument constructor and converts each non-empty trimmed value to the field's
 * type. The underlying Reader is closed only by close, not when the data ends.
 */
package de.renvofen.csv.jlcp;

import de.renvofen.csv.driver.parser.CSVParser;
import de.renvofen.csv.driver.parser.ParserException;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Reads one entity per CSV record. Empty values and the COBOL null date "0"/"00000000" leave the
 * field unset; dates are read as yyyyMMdd or dd.MM.yyyy.
 */
public class EntityReader implements AutoCloseable {

    private static final DateTimeFormatter COBOL_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final DateTimeFormatter GERMAN_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    private final Reader reader;
    private final CSVParser parser;
    private final Constructor<?> constructor;
    private final String[] header;
    private final Field[] columns;

    EntityReader(Reader reader, CSVParser parser, Constructor<?> constructor, String[] header, Field[] columns) {
        this.reader = reader;
        this.parser = parser;
        this.constructor = constructor;
        this.header = header;
        this.columns = columns;
    }

    /** The next entity, or null at the end of the data. */
    public Object read() throws CSVProcessingException {
        String[] record;
        try {
            // A record with a single empty field is how the parser returns a blank line, so such
            // records are skipped rather than turned into empty entities.
            do {
                record = parser.nextRecord();
            } while (record != null && record.length == 1 && record[0].isEmpty());
        } catch (IOException | ParserException e) {
            throw new CSVProcessingException("Fehler beim Lesen der CSV-Daten", e);
        }
        if (record == null) {
            return null;
        }
        try {
            Object entity = constructor.newInstance();
            // Only positions present in both the record and the header are mapped. Extra values
            // are ignored, and a short record leaves the remaining fields at their constructor
            // values.
            for (int i = 0; i < Math.min(record.length, columns.length); i++) {
                String value = record[i].trim();
                if (columns[i] != null && !value.isEmpty()) {
                    try {
                        Object converted = convert(value, columns[i].getType());
                        // convert returns null for an all-zero date, so the field keeps its
                        // constructor value.
                        if (converted != null) {
                            columns[i].set(entity, converted);
                        }
                    } catch (RuntimeException e) {
                        // Conversion failures are reported with the header name of the column.
                        // These include a bad number, a bad date, and an unsupported field type.
                        throw new CSVProcessingException("Ungültiger Wert '" + value + "' in Spalte " + header[i], e);
                    }
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new CSVProcessingException("Entität konnte nicht erzeugt werden", e);
        }
    }

    private static Object convert(String value, Class<?> type) {
        if (type == String.class) return value;
        if (type == Integer.class || type == int.class) return Integer.valueOf(value);
        if (type == Date.class) {
            if (value.matches("0+")) {
                return null;
            }
            // A dot in the value selects the dd.MM.yyyy pattern. The date is taken at midnight in
            // the system default zone, so the resulting instant depends on the machine's zone
            // setting.
            return Date.from(LocalDate.parse(value, value.contains(".") ? GERMAN_DATE : COBOL_DATE).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        throw new IllegalArgumentException("Nicht unterstützter Feldtyp " + type.getName());
    }

    @Override
    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
            // nichts mehr zu tun
        }
    }
}
