/*
 * Checks how CustomerVehicleBean parses pipe-separated DMS lines into a customer and a vehicle.
 * The parsed beans are marshalled inside GetCustomerVehiclesResponse with JAXB, and the resulting
 * XML is queried with XPath. The line helper builds a 55-field record with a few fields set at
 * fixed positions and every other field a single blank. The other tests cover a line whose last
 * fields are empty and a blank VIN, which must raise TransformationException.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.pridanex.core.service.manufacturer.hyundai.wa.ws.GetCustomerVehiclesResponse;
import de.lanvotix.cobol.CobolUtils;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Die Zeilen der Kunden-/Fahrzeugabfrage des DMS, wie sie die Antwort des WA-Web-Services übermittelt
 */
class CustomerVehicleBeanTest {

	private static String line(String kdnr, String vin) {
		String[] f = new String[55];
		Arrays.fill(f, " ");
		f[0] = kdnr;
		// The test expects the \p escape in this field to come out as a literal pipe, with the
		// trailing blanks trimmed, giving M|uller.
		f[5] = "M\\puller  ";
		f[17] = "19700131";
		f[22] = "J";
		// An all-zero date here is expected to be left out of the XML, as the blank fields are.
		f[28] = "00000000";
		f[38] = "N";
		f[39] = "17";
		f[40] = vin;
		f[49] = "54321";
		f[54] = "x";
		return String.join("|", f);
	}

	@Test
	void customerAndVehicleOfEachLineAreSent(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("wa.txt");
		// The empty line between the two records must be skipped, so the count assertion expects
		// exactly two CustomerVehicle elements.
		Files.writeString(file, line("4711", "KMHXX00XXXX000001") + "\n\n" + line("4712", "KMHXX00XXXX000002") + "\n");

		GetCustomerVehiclesResponse response = new GetCustomerVehiclesResponse();
		response.getCustomerVehicle().addAll(CustomerVehicleBean.parse(file.toFile()));
		StringWriter xml = new StringWriter();
		// The JAXBElement wrapper supplies the root element name the marshaller writes.
		JAXBContext.newInstance(GetCustomerVehiclesResponse.class).createMarshaller()
				.marshal(new JAXBElement<>(new QName("GetCustomerVehiclesResponse"), GetCustomerVehiclesResponse.class, response), xml);

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml.toString())));
		XPath xpath = XPathFactory.newInstance().newXPath();
		// local-name() ignores namespaces, so the queries match whatever namespace the marshaller
		// puts on the elements.
		assertEquals("2", xpath.evaluate("count(//*[local-name()='CustomerVehicle'])", doc));
		String first = "//*[local-name()='CustomerVehicle'][1]/customer/", second = "//*[local-name()='CustomerVehicle'][2]/vehicle/";
		assertEquals("4711", xpath.evaluate(first + "kdnr", doc));
		assertEquals("M|uller", xpath.evaluate(first + "name1", doc));
		// Only the first ten characters are compared, because the serialised date may have a time
		// or zone after yyyy-MM-dd.
		assertEquals("1970-01-31", xpath.evaluate("substring(" + first + "geburtsdatum, 1, 10)", doc));
		assertEquals("true", xpath.evaluate(first + "datenschutz", doc));
		// Leere Felder und das leere Datum "00000000" werden nicht übermittelt
		assertEquals("0", xpath.evaluate("count(" + first + "kundeSeit | " + first + "vorname)", doc));
		assertEquals("17", xpath.evaluate(second + "fahrzeugNr", doc));
		assertEquals("KMHXX00XXXX000002", xpath.evaluate(second + "vin", doc));
		assertEquals("54321", xpath.evaluate(second + "kilometerstand", doc));
	}

	@Test
	void lineWhoseLastFieldsAreEmptyIsRead() throws Exception {
		String line = line("4711", "KMHXX00XXXX000001");
		// Dropping the last three characters and appending a pipe leaves the final fields empty
		// instead of blank or x; parsing must still yield a vehicle.
		assertNotNull(CustomerVehicleBean.parse(line.substring(0, line.length() - 3) + "|").getVehicle());
	}

	@Test
	void rejectsVehicleWithoutVin() {
		assertThrows(CobolUtils.TransformationException.class, () -> CustomerVehicleBean.parse(line("4711", "   ")));
	}
}
