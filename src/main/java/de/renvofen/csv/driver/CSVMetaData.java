package de.renvofen.csv.driver;

import java.util.Arrays;
import java.util.List;

/**
 * The column names of a CSV file, taken from its header line.
 */
public class CSVMetaData {

    private final List<String> columnNames;

    CSVMetaData(String[] columnNames) {
        // Names are trimmed, so lookups must use the trimmed name. With duplicate names the first
        // one wins.
        this.columnNames = Arrays.stream(columnNames).map(String::trim).toList();
    }

    /** Index of the named column, or -1 if there is none. */
    public int getColumnIndexFor(String columnName) {
        return columnNames.indexOf(columnName);
    }
}
