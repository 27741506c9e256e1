/*
 * Reads semicolon-separated text with a header row into Kunde objects through JLCPContext and
 * checks the field values and the error for a value of the wrong type.
 */
package de.renvofen.csv.jlcp;

import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class UnmarshallerTest {

    /**
     * Header names map to fields, ANLAGE-AM-DATUM to anlageAmDatum; NAME has no field and is
     * dropped.
     */
    static class Kunde {
        Integer id;
        Integer kdnr;
        Date anlageAmDatum;
        String anlageAmUhrzeit;
    }

    @Test
    void recordsBecomeEntities() throws Exception {
        EntityReader reader = JLCPContext.newInstance(Kunde.class).createUnmarshaller()
                .unmarshall(new StringReader("ID;KDNR;NAME;ANLAGE-AM-DATUM;ANLAGE-AM-UHRZEIT\n7;10001;Müller;20240131;10300000\n8;10002;Maier;0;\n"));

        Kunde first = (Kunde) reader.read();
        assertEquals(7, first.id);
        assertEquals(10001, first.kdnr);
        // 20240131 is read as yyyyMMdd into a Date.
        assertEquals("2024-01-31", new SimpleDateFormat("yyyy-MM-dd").format(first.anlageAmDatum));
        assertEquals("10300000", first.anlageAmUhrzeit);
        Kunde second = (Kunde) reader.read();
        // A date of 0 gives null, and read returns null after the last record.
        assertNull(second.anlageAmDatum);
        assertNull(reader.read());
        reader.close();
    }

    @Test
    void invalidValueIsReported() throws Exception {
        EntityReader reader = JLCPContext.newInstance(Kunde.class).createUnmarshaller().unmarshall(new StringReader("ID;KDNR\nx;1\n"));

        // x cannot become the Integer id, so read fails.
        assertThrows(CSVProcessingException.class, reader::read);
    }
}
