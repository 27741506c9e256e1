/*
 * Shared helpers for SOAP clients of the Ford STAR transport. Before a call, subclasses configure
 * a CXF client (timeouts, bearer token) and set the WS-Addressing target and the dealer site-code
 * header on a port. After the call they read the "more data" header from the response. They
 * marshal JAXB payloads under a root in the STAR transport namespace and store logged SOAP traffic
 * as trace files. The file server for those trace files is looked up once, in the constructor, by
 * the service id.
 */
package de.pridanex.core.service.manufacturer.ford.fordstar;

import de.pridanex.core.service.manufacturer.ford.BearerTokenOutInterceptor;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.pridanex.core.statics.Environment;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;
import de.bravania.shared.db.file.DatabaseFileBuilder;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.db.file.metadata.Metadata;
import de.bravania.shared.db.file.metadata.MetadataBuilder;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPFactory;
import jakarta.xml.ws.BindingProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.cxf.binding.soap.SoapHeader;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.ext.logging.event.EventType;
import org.apache.cxf.ext.logging.event.LogEvent;
import org.apache.cxf.ext.logging.event.LogMessageFormatter;
import org.apache.cxf.headers.Header;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.cxf.ws.addressing.AddressingProperties;
import org.apache.cxf.ws.addressing.AttributedURIType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Gemeinsame Funktionen der Fordstar-Schnittstellen (STAR Transport über das Ford B2D-Gateway).
 */
public abstract class AbstractFordstarService {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractFordstarService.class);

	/** Namensraum des STAR Transports */
	protected static final String STAR_TRANSPORT_NAMESPACE = "http://www.starstandards.org/webservices/2005/10/transport";

	protected final FordService fordService;
	protected final DatabaseFileServer databaseFileServer;

	protected AbstractFordstarService(FordService fordService) {
		this.fordService = fordService;
		// Trace files go to the database file server registered under this Ford service's id.
		this.databaseFileServer = fordService.getServerContext().getDatabaseEngine().getFileServer(fordService.getServiceId());
	}

	/**
	 * Timeouts von 90 Sekunden und OAuth2-Token (QA-Token in der Testumgebung).
	 */
	protected Client configureClientWithDefaults(Object processPort) {
		Client client = fordService.getServerContext().getHttpServerEngine().configureSOAPClient(processPort);
		// Adds an interceptor that puts a bearer token on outgoing requests. The QA or live token
		// requestor is chosen by the test-environment flag when the client is configured.
		client.getOutInterceptors().add(new BearerTokenOutInterceptor(Environment.IS_TEST_ENVIRONMENT
				? fordService.getQaBearerTokenRequestor() : fordService.getLiveBearerTokenRequestor()));

		HTTPConduit http = (HTTPConduit) client.getConduit();
		HTTPClientPolicy httpClientPolicy = http.getClient();
		// A conduit may not have a client policy yet. Creating and setting one ensures the
		// timeouts below are applied to the conduit.
		if (httpClientPolicy == null) {
			httpClientPolicy = new HTTPClientPolicy();
			http.setClient(httpClientPolicy);
		}
		// 90000 ms = 90 s, used both for connecting and for waiting on the response.
		httpClientPolicy.setConnectionTimeout(90000L);
		httpClientPolicy.setReceiveTimeout(90000L);
		return client;
	}

	/**
	 * Setzt das WS-Addressing-Ziel (To) des Ports neu.
	 */
	protected static void reconfigureAdressing(Object port, String to) {
		AddressingProperties maps = new AddressingProperties();
		AttributedURIType attributedURIType = new AttributedURIType();
		attributedURIType.setValue(to);
		// Only the To element is filled in. The map is stored in the port's request context under
		// the Jakarta addressing key, so it stays in place for later calls until it is set again.
		maps.setTo(attributedURIType);
		((BindingProvider) port).getRequestContext().put("jakarta.xml.ws.addressing.context", maps);
	}

	/**
	 * Setzt den SOAP-Header FordDealerIdentity/SiteCode (urn:ford/star/security/v1.0); vorhandene
	 * Header werden ersetzt.
	 */
	protected static void appendSiteCodeHeader(Object port, String siteCode) throws SOAPException {
		// Gets the CXF client behind the JAX-WS proxy, whose request context carries the header
		// list.
		Client client = org.apache.cxf.frontend.ClientProxy.getClient(port);
		SOAPFactory sf = SOAPFactory.newInstance();

		SOAPElement fdi = sf.createElement(new QName("urn:ford/star/security/v1.0", "FordDealerIdentity", "fordID"));
		// The element declares its own fordID prefix, so it serializes with its namespace when
		// placed in the header.
		fdi.addNamespaceDeclaration("fordID", "urn:ford/star/security/v1.0");
		SOAPElement sc = sf.createElement(new QName("urn:ford/star/security/v1.0", "SiteCode", "fordID"));
		sc.setTextContent(siteCode);
		fdi.addChildElement(sc);

		List<Header> headers = new ArrayList<>();
		headers.add(new SoapHeader(new QName("urn:ford/star/security/v1.0", "FordDealerIdentity"), fdi));
		// A new list is stored under HEADER_LIST, so calling this again with another site code
		// swaps the header instead of adding a second one.
		client.getRequestContext().put(Header.HEADER_LIST, headers);
	}

	/**
	 * Prüft in den SOAP-Headern der letzten Antwort des Ports, ob Ford weitere Nachrichten meldet
	 * (Header, dessen Name mit "More" beginnt und den Wert "true" trägt).
	 */
	protected static boolean isMoreDataAvailable(Object port) {
		// Looks at the headers of the most recent response on this port. Without an earlier call,
		// or if the value is not a List, the result is false.
		Object headers = ((BindingProvider) port).getResponseContext().get(Header.HEADER_LIST);
		if (!(headers instanceof List<?>)) {
			return false;
		}
		for (Object o : (List<?>) headers) {
			// Case-insensitive prefix match on the first four letters, so "MoreDataAvailable" and
			// "moreMessages" both match. The first matching header with an Element value decides.
			// Its trimmed text gives true only for "true", in any letter case.
			if (o instanceof Header header && header.getName().getLocalPart().regionMatches(true, 0, "more", 0, 4)
					&& header.getObject() instanceof Element element) {
				return Boolean.parseBoolean(element.getTextContent().trim());
			}
		}
		return false;
	}

	/**
	 * Schreibt das Objekt als XML-Dokument mit dem Wurzelelement rootName in eine temporäre Datei im
	 * Tmp-Verzeichnis des DMS.
	 */
	protected File marshall(Object payload, String rootName, String encoding) throws IOException, JAXBException {
		// The file name starts with rootName and ends in .xml, in the DMS tmp directory. It is not
		// deleted here, so the caller owns the file.
		Path tmpFile = Files.createTempFile(fordService.getServerContext().getDmsEngine().getTmpPath(), rootName, ".xml");
		try (OutputStream os = Files.newOutputStream(tmpFile)) {
			// try-with-resources closes the stream before the File is returned, so all written
			// content is in the file.
			marshall(payload, rootName, encoding, os);
		}
		return tmpFile.toFile();
	}

	protected byte[] marshallToByteArray(Object payload, String rootName) throws JAXBException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// The byte-array variant always uses UTF-8.
		marshall(payload, rootName, "UTF-8", os);
		return os.toByteArray();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static void marshall(Object payload, String rootName, String encoding, OutputStream os) throws JAXBException {
		// A new JAXBContext is built on each call from the payload's runtime class.
		Marshaller marshaller = JAXBContext.newInstance(payload.getClass()).createMarshaller();
		marshaller.setProperty(Marshaller.JAXB_ENCODING, encoding);
		marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		// Wrapping the payload in a JAXBElement marshals it under the given root name in the STAR
		// transport namespace, even if the class declares no root element. Raw types are used
		// because the class is only known at runtime.
		marshaller.marshal(new JAXBElement(new QName(STAR_TRANSPORT_NAMESPACE, rootName), payload.getClass(), payload), os);
	}

	/**
	 * Speichert die SOAP-Nachricht eines Log-Events als Tracedatei in der Datenbank.
	 */
	protected void attachTraceHandler(LogEvent event, Metadata.Direction direction, int companyCode, Interface iface, String description) {
		boolean isFault = event.getType() == EventType.FAULT_IN;
		// An outgoing message gives soapRequest.txt, an incoming FAULT_IN event gives
		// soapFaultResponse.txt, and any other incoming event gives soapResponse.txt.
		String prefix = direction == Metadata.Direction.Outgoing ? "Request" : (isFault ? "FaultResponse" : "Response");

		DatabaseFileBuilder databaseFileBuilder = databaseFileServer.createDatabaseFileBuilder();
		MetadataBuilder metadataBuilder = databaseFileServer.createMetadataBuilder();
		metadataBuilder.setDirection(direction).setInterface(iface).setBrand(Brand.FORD).isTraceFile()
				.withDescription(description).setErrorFile(isFault);
		try {
			// The event is formatted with CXF's LogMessageFormatter and stored as UTF-8 text. The
			// size is taken from those bytes.
			byte[] buf = LogMessageFormatter.format(event).getBytes(StandardCharsets.UTF_8);
			// The trace file deletes itself after the file server's trace retention in days, and
			// is flagged as an error file when it is a fault.
			databaseFileBuilder.from(new ByteArrayInputStream(buf)).setSize(buf.length).setName("soap" + prefix + ".txt")
					.setCompanyCode(companyCode).setMediaType("text/plain")
					.autoDeleteIn(Duration.ofDays(databaseFileServer.getTracefilesKeepDays()))
					.withMetadata(metadataBuilder.build()).build();
		} catch (DatabaseFileException e) {
			// A failure to store the trace is logged, not thrown, so it does not affect the SOAP
			// exchange.
			LOG.warn("Konnte keine Tracedaten in der Datenbank speichern", e);
		}
	}
}
