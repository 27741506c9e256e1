package de.renvofen.csv.driver;

import java.util.Arrays;
import java.util.List;

/**
 * The column names of a CSV file, taken from its header line; without one, a column is named by its number, from "1".
 */
public class CSVMetaData {

    private final List<String> columnNames;

    CSVMetaData(String[] columnNames) {
        this.columnNames = columnNames == null ? null : Arrays.stream(columnNames).map(String::trim).toList();
    }

    /** Index of the named column, or -1 if there is none. */
    public int getColumnIndexFor(String columnName) {
        if (columnNames == null) {
            return columnName.matches("[1-9][0-9]{0,8}") ? Integer.parseInt(columnName) - 1 : -1;
        }
        return columnNames.indexOf(columnName);
    }
}
