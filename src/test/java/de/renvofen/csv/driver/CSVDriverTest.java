/*
 * Writes small ISO-8859-1 files into a JUnit temporary directory, reads them back through
 * CSVDriver and CSVReader, and checks column lookup, quoted fields, reading by column number and
 * the reported errors.
 */
package de.renvofen.csv.driver;

import de.renvofen.csv.driver.parser.ParserException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CSVDriverTest {

    @TempDir
    Path dir;

    private File export(String content) throws Exception {
        Path file = dir.resolve("export.csv");
        // The same charset as CSVDriver.CHARSET, so "ü" is written and read back as one byte.
        Files.write(file, content.getBytes(StandardCharsets.ISO_8859_1));
        return file.toFile();
    }

    @Test
    void dmsExportIsParsed() throws Exception {
        // The quoted field holds a separator, doubled quotes and a CRLF, and the empty line
        // between the records must not count as a record, since next() is true exactly twice.
        File file = export("SMS-SATZART;SMS-ID;SMS-TELA;SMS-ZEIT;SMS-TEXT\r\n"
                + "1;4711;0171123456;0930;\"Hallo Jürgen; alles Gute zum \"\"Geburtstag\"\"\r\nIhr Autohaus\"\r\n"
                + "\r\n"
                + "2;;0160999;1000;Kurz\r\n");
        try (CSVReader reader = new CSVDriver(file, '"', ';', true).start()) {
            // SMS-TEXT is the fifth header column, so its index is 4.
            assertEquals(4, reader.getCSVMetaData().getColumnIndexFor("SMS-TEXT"));
            assertEquals(-1, reader.getCSVMetaData().getColumnIndexFor("SMS-KDNR"));

            assertTrue(reader.next());
            assertEquals(1, reader.getInt("SMS-SATZART"));
            assertEquals(4711, reader.getInt("SMS-ID"));
            assertEquals("0171123456", reader.getString("SMS-TELA"));
            assertEquals("Hallo Jürgen; alles Gute zum \"Geburtstag\"\r\nIhr Autohaus", reader.getString("SMS-TEXT"));

            assertTrue(reader.next());
            // The empty SMS-ID field reads as null, not as 0.
            assertNull(reader.getInt("SMS-ID"));
            assertEquals("Kurz", reader.getString("SMS-TEXT"));
            assertFalse(reader.next());
        }
    }

    @Test
    void fileWithoutHeaderIsReadByColumnNumber() throws Exception {
        try (CSVReader reader = new CSVDriver(export("1;4711;0171123456\n"), '"', ';', false).start()) {
            assertTrue(reader.next());
            // Without a header, name "2" maps to index 1, the second field.
            assertEquals(4711, reader.getInt("2"));
            assertEquals("0171123456", reader.getString("3"));
            // A name that is not a column number has index -1, and getString rejects it.
            assertThrows(IllegalArgumentException.class, () -> reader.getString("SMS-ID"));
        }
    }

    @Test
    void badNumberAndOpenQuoteAreReported() throws Exception {
        File file = export("SMS-ID;SMS-TEXT\n12a;ok\n13;\"offen\n");
        try (CSVReader reader = new CSVDriver(file, '"', ';', true).start()) {
            assertTrue(reader.next());
            // "12a" fails only when read as a number; the unclosed quote in the next record is
            // reported only by the following next().
            assertThrows(ValueFormatException.class, () -> reader.getInt("SMS-ID"));
            assertThrows(ParserException.class, reader::next);
        }
        // An empty file where a header is expected makes start() fail with a ParserException.
        assertThrows(ParserException.class, () -> new CSVDriver(export(""), '"', ';', true).start());
    }
}
