package _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.ws.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.Authorization;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.Destination;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.DocumentEnv;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.HeadArea;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.RequestArea;
import _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.Sender;

import jakarta.xml.bind.JAXBContext;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

class PartsMasterMessageTest {

	/** Die Schemata aus den types der ausgelieferten WSDL */
	private static Schema wsdlSchema() throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document wsdl = dbf.newDocumentBuilder().parse(PartsMasterMessageTest.class.getResourceAsStream("/res/service/manufacturer/hyundai/dih/webservice/PartsMaster.wsdl"));
		NodeList schemas = wsdl.getElementsByTagNameNS(XMLConstants.W3C_XML_SCHEMA_NS_URI, "schema");
		List<Source> sources = new ArrayList<>();
		for (int i = 0; i < schemas.getLength(); i++) {
			sources.add(new DOMSource(schemas.item(i)));
		}
		return SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(sources.toArray(new Source[0]));
	}

	@Test
	void deltaRequestMarshalsToTheShippedSchemaAndReadsBack() throws Exception {
		// Aufbau wie PartsMasterService.createDIHMessage / requestDeltaParts
		ObjectFactory transportFactory = new ObjectFactory();
		_generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.ObjectFactory dihFactory = new _generated.service.manufacturer.hyundai.dih.partsmaster.ws.com.hyundai.dih.dih._2017.ObjectFactory();
		DIHMessage dihMessage = transportFactory.createDIHMessage();
		DIHMessageContent content = transportFactory.createDIHMessageContent();
		HeadArea headArea = dihFactory.createHeadArea();
		Destination destination = dihFactory.createDestination();
		Authorization authorization = dihFactory.createAuthorization();
		DocumentEnv documentEnv = dihFactory.createDocumentEnv();
		Sender sender = dihFactory.createSender();
		RequestArea requestArea = dihFactory.createRequestArea();
		requestArea.setRequestKey1("2026-09-14");
		requestArea.setRequestMessage1("DATE");
		headArea.setDocumentEnv(documentEnv);
		headArea.setSender(sender);
		headArea.setDestination(destination);
		headArea.setAuthorization(authorization);
		content.setHeadArea(headArea);
		content.setRequestArea(requestArea);
		dihMessage.setContent(content);
		documentEnv.setReleaseID("1.0.0");
		documentEnv.setSystemEnvironment("Test");
		sender.setTaskID("HKMC_PARTS_MASTER");
		sender.setSenderGroupCode("SENDER-GROUP");
		sender.setSenderCode("D12345");
		sender.setSenderName("Autohaus Muster");
		destination.setDestinationGroupCode("HYUNDAI_MOTORS");
		destination.setDestinationCode("HB07");
		destination.setDestinationName("Hyundai Motor Deutschland");
		authorization.setAuthorizationID("D12345");
		authorization.setAuthorizationKey("geheim");
		headArea.setCreationDateTime(DatatypeFactory.newInstance().newXMLGregorianCalendar("2026-09-15T22:00:00"));

		JAXBContext context = JAXBContext.newInstance(ObjectFactory.class);
		StringWriter xml = new StringWriter();
		context.createMarshaller().marshal(dihMessage, xml);

		wsdlSchema().newValidator().validate(new StreamSource(new StringReader(xml.toString())));

		DIHMessage read = (DIHMessage) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
		assertEquals("DATE", read.getContent().getRequestArea().getRequestMessage1());
		assertEquals("2026-09-14", read.getContent().getRequestArea().getRequestKey1());
		assertEquals("D12345", read.getContent().getHeadArea().getSender().getSenderCode());
		assertEquals("geheim", read.getContent().getHeadArea().getAuthorization().getAuthorizationKey());
		assertEquals("HB07", read.getContent().getHeadArea().getDestination().getDestinationCode());
	}
}
