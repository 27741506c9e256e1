/*
 * Reads characters one at a time and builds one record per nextRecord call, tracking whether the
 * current field is quoted. The line counter lives across calls, so an error can name the line
 * where an unclosed quote began. The Reader must support mark and reset, because a closing quote
 * is recognised by peeking at the following character.
 */
package de.renvofen.csv.driver.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits CSV text into records. A field may be quoted; inside quotes the separator and line breaks
 * are data and a doubled quote stands for one quote.
 */
public class CSVParser {

    private final Reader reader;
    private final char quote;
    private final char separator;
    private int line = 1;

    public CSVParser(Reader reader, char quote, char separator) {
        this.reader = reader;
        this.quote = quote;
        this.separator = separator;
    }

    /** The next record, or null at the end of the data. */
    public String[] nextRecord() throws IOException, ParserException {
        // Null is returned only when no character at all remains. A last line ending in a line
        // feed therefore gives no extra record, while a blank line gives one empty field.
        int c = reader.read();
        if (c == -1) {
            return null;
        }
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        int startLine = line;
        while (true) {
            if (c == -1) {
                if (quoted) {
                    throw new ParserException("Nicht abgeschlossenes Anführungszeichen ab Zeile " + startLine);
                }
                break;
            }
            char ch = (char) c;
            if (quoted) {
                if (ch == quote) {
                    // Peek at one character. A second quote is an escaped quote; anything else
                    // ends the quoted part and is pushed back to be read normally.
                    reader.mark(1);
                    int n = reader.read();
                    if (n == quote) {
                        field.append(quote);
                    } else {
                        quoted = false;
                        if (n != -1) {
                            reader.reset();
                        }
                    }
                } else {
                    if (ch == '\n') {
                        line++;
                    }
                    field.append(ch);
                }
            } else if (ch == quote && field.isEmpty()) {
                // A quote opens a quoted part only at the start of a field. Anywhere else it is
                // kept as an ordinary character.
                quoted = true;
            } else if (ch == separator) {
                fields.add(field.toString());
                field.setLength(0);
            } else if (ch == '\n') {
                line++;
                break;
            } else if (ch != '\r') {
                // Outside quotes a carriage return is dropped, so CRLF lines end cleanly. Inside
                // quotes it stays part of the value.
                field.append(ch);
            }
            c = reader.read();
        }
        // The last field is added after the loop, so the line a; gives the fields "a" and "".
        fields.add(field.toString());
        return fields.toArray(new String[0]);
    }
}
