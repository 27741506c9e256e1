/*
 * Converts Date and LocalDateTime values to XMLGregorianCalendar, and re-indents an XML file in
 * place through an identity transform. Each conversion creates a new DatatypeFactory.
 */
package de.renvofen.commons;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * XML helpers.
 */
public final class XMLUtils {

    private XMLUtils() {
    }

    public static XMLGregorianCalendar createXMLGregorianCalendar(Date date) {
        GregorianCalendar calendar = new GregorianCalendar();
        // A new GregorianCalendar uses the default time zone, which the result carries as its
        // offset.
        calendar.setTime(date);
        return factory().newXMLGregorianCalendar(calendar);
    }

    public static XMLGregorianCalendar createXMLGregorianCalendar(LocalDateTime dateTime) {
        // The local time is placed in the system default zone so the calendar gets a concrete
        // offset. A null dateTime throws NullPointerException.
        return factory().newXMLGregorianCalendar(GregorianCalendar.from(dateTime.atZone(ZoneId.systemDefault())));
    }

    /** Rewrites the XML file with each level indented by the given number of spaces. */
    public static void indentInFile(Path file, int indent) throws IOException, TransformerException {
        // The whole file is read before writing because the output goes to the same path.
        // Files.write truncates the file, which would destroy input still being read.
        byte[] content = Files.readAllBytes(file);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        // INDENT alone leaves the amount of indentation to the implementation. The JDK's built-in
        // transformer reads this extension property for the number of spaces.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", Integer.toString(indent));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transformer.transform(new StreamSource(new ByteArrayInputStream(content)), new StreamResult(out));
        Files.write(file, out.toByteArray());
    }

    private static DatatypeFactory factory() {
        try {
            return DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            // A missing DatatypeFactory is a setup error, so it is rethrown unchecked instead of
            // being declared by every conversion.
            throw new IllegalStateException(e);
        }
    }
}
