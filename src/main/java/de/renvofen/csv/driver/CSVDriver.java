package de.renvofen.csv.driver;

import de.renvofen.csv.driver.parser.CSVParser;
import de.renvofen.csv.driver.parser.ParserException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads a CSV file as exported by the DMS (ISO-8859-1).
 */
public class CSVDriver {

    public static final Charset CHARSET = StandardCharsets.ISO_8859_1;

    private final File file;
    private final char quote;
    private final char separator;
    private final boolean header;

    /**
     * @param header true if the first line holds the column names; without one, columns are named by their number, from "1"
     */
    public CSVDriver(File file, char quote, char separator, boolean header) {
        this.file = file;
        this.quote = quote;
        this.separator = separator;
        this.header = header;
    }

    /** Opens the file and reads the header line. */
    public CSVReader start() throws IOException, ParserException {
        BufferedReader in = new BufferedReader(new InputStreamReader(Files.newInputStream(file.toPath()), CHARSET));
        try {
            CSVParser parser = new CSVParser(in, quote, separator);
            String[] names = null;
            if (header) {
                names = parser.nextRecord();
                if (names == null) {
                    throw new ParserException("Die CSV-Datei " + file + " enthält keine Kopfzeile");
                }
            }
            return new CSVReader(in, parser, new CSVMetaData(names));
        } catch (IOException | ParserException | RuntimeException e) {
            in.close();
            throw e;
        }
    }
}
