/*
 * Builds SOAP requests for the STAR transport service, sends them to the endpoint from getEndpoint
 * and returns the first element in the response body. Every request starts in createMessage, which
 * fetches a fresh bearer token and adds the WS-Addressing To and MessageID headers plus the dealer
 * site code. processMessage wraps a given document, and pullMessage adds a verb and noun filter.
 * pullToDms runs pullMessage once per OWS-enabled company, unmarshals the result, writes it to a
 * temporary file in the DMS tmp directory and hands that file to the DMS import.
 */
package de.pridanex.core.service.manufacturer.ford.fordstar.ows;

import de.pridanex.core.auth.BearerTokenException;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.ford.FordEnvironment;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.pridanex.core.statics.Environment;
import de.pridanex.shared.JAXBContextLoader;

import jakarta.xml.bind.JAXBException;
import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPConnection;
import jakarta.xml.soap.SOAPConnectionFactory;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPHeader;
import jakarta.xml.soap.SOAPMessage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.IntConsumer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Versendet STAR-Transport-Nachrichten (ProcessMessage, PullMessage) per SOAP über das Ford
 * B2D-Gateway mit OAuth2-Token und Händler-Identität. Der Endpunkt kommt aus der System-Property
 * "ford.ows.url" (Vorgabe: das B2D-Gateway, in der Testumgebung das QA-Gateway).
 */
class StarTransportClient {

	private static final Logger LOG = LoggerFactory.getLogger(StarTransportClient.class);

	/**
	 * Package-visible namespace of the transport body elements; children below ProcessMessage and
	 * PullMessage use only the "tran" prefix, which resolves to this URI.
	 */
	static final String TRANSPORT_NS = "http://www.starstandards.org/webservices/2005/10/transport";
	private static final String WSA_NS = "http://www.w3.org/2005/08/addressing";
	private static final String FORD_ID_NS = "urn:ford/star/security/v1.0";

	private final FordService fordService;

	StarTransportClient(FordService fordService) {
		this.fordService = fordService;
	}

	/**
	 * The system property overrides the environment default and is read again on every call, so a
	 * changed value applies from the next request.
	 */
	static String getEndpoint() {
		return System.getProperty("ford.ows.url", Environment.IS_TEST_ENVIRONMENT
				? FordEnvironment.B2D_OAUTH_QA_SERVICE_URL : FordEnvironment.B2D_OAUTH_PRODUCTION_SERVICE_URL);
	}

	/**
	 * Sendet ein Dokument als Inhalt einer ProcessMessage.
	 *
	 * @return Body-Inhalt der Antwort
	 */
	Element processMessage(String siteCode, String addressingTo, Document bod) throws OWSException {
		try {
			SOAPMessage request = createMessage(siteCode, addressingTo);
			SOAPElement content = request.getSOAPBody().addChildElement("ProcessMessage", "tran", TRANSPORT_NS)
					.addChildElement("payload", "tran").addChildElement("content", "tran");
			// The content element is marked with the id "Content0"; the BOD is inserted below it.
			content.setAttribute("id", "Content0");
			// importNode with deep=true copies the whole tree into the SOAP message's own
			// document, because DOM refuses to append nodes owned by another document.
			content.appendChild(content.getOwnerDocument().importNode(bod.getDocumentElement(), true));
			return call(request);
		} catch (SOAPException e) {
			throw new OWSException("Fehler beim Aufbau der ProcessMessage", e);
		}
	}

	/**
	 * Fordert bis zu maxItems Nachrichten mit dem angegebenen Verb und Nomen an (PullMessage).
	 */
	Element pullMessage(String siteCode, String addressingTo, String verb, String noun, int maxItems) throws OWSException {
		try {
			SOAPMessage request = createMessage(siteCode, addressingTo);
			SOAPElement pull = request.getSOAPBody().addChildElement("PullMessage", "tran", TRANSPORT_NS);
			// The limit is sent as decimal text, e.g. 100 becomes "100".
			pull.addChildElement("maxItems", "tran").setTextContent(Integer.toString(maxItems));
			SOAPElement criteria = pull.addChildElement("filter", "tran").addChildElement("filterCriteria", "tran")
					.addChildElement("criteriaList", "tran").addChildElement("criteria", "tran");
			criteria.addChildElement("verb", "tran").setTextContent(verb);
			criteria.addChildElement("noun", "tran").setTextContent(noun);
			return call(request);
		} catch (SOAPException e) {
			throw new OWSException("Fehler beim Aufbau der PullMessage", e);
		}
	}

	private SOAPMessage createMessage(String siteCode, String addressingTo) throws SOAPException, OWSException {
		SOAPMessage message = MessageFactory.newInstance().createMessage();
		try {
			// A new token is requested for every message, from the QA requestor in a test
			// environment and the live requestor otherwise; a token failure becomes OWSException,
			// so callers only handle that type.
			String token = (Environment.IS_TEST_ENVIRONMENT ? fordService.getQaBearerTokenRequestor()
					: fordService.getLiveBearerTokenRequestor()).requestBearerToken().getToken();
			message.getMimeHeaders().addHeader("Authorization", "Bearer " + token);
		} catch (BearerTokenException e) {
			throw new OWSException("Konnte keinen Bearer-Token generieren", e);
		}

		SOAPHeader header = message.getSOAPHeader();
		header.addChildElement("To", "wsa", WSA_NS).setTextContent(addressingTo);
		// Each request gets a fresh random MessageID in urn:uuid form.
		header.addChildElement("MessageID", "wsa", WSA_NS).setTextContent("urn:uuid:" + UUID.randomUUID());
		header.addChildElement("FordDealerIdentity", "fordID", FORD_ID_NS).addChildElement("SiteCode", "fordID").setTextContent(siteCode);
		return message;
	}

	/**
	 * Fragt für jede Firma mit aktivem OWS die Nachrichten zum Nomen ab, prüft die Antwort gegen das
	 * STAR-Transportschema und übergibt sie dem DMS; nach dem Erfolg wird onSuccess mit der
	 * Firmennummer aufgerufen.
	 */
	void pullToDms(JAXBContextLoader schema, String noun, String prefix, String description, IntConsumer onSuccess) {
		for (CompanyConfiguration companyConfiguration : fordService.getCompanyConfigurations()) {
			// Companies without OWS or without a site code are skipped silently: no request, no
			// log and no callback.
			if (!companyConfiguration.isOwsEnabled() || companyConfiguration.getSiteCode() == null) {
				continue;
			}
			int companyCode = companyConfiguration.getFirma().getFirmenNr();
			Path file = null;
			try {
				// Always uses the GenericPull address with verb "Show" and at most 100 items per
				// company.
				Element response = pullMessage(companyConfiguration.getSiteCode(), "urn:ford/star/services/v1/GenericPull", "Show", noun, 100);
				// The unmarshalled object is discarded; the call only serves as a check, and a
				// JAXBException stops this company before any file is written.
				schema.createUnmarshaller().unmarshal(response);
				file = writeToDmsTmp(response, prefix);
				fordService.getServerContext().getDmsEngine().getDmsProxy().fordOWSImport(companyCode, file);
				// Reached only after the DMS import returned without an exception, so the stored
				// success time never runs ahead of an actual import.
				onSuccess.accept(companyCode);
				LOG.info("OWS " + description + " für Firma " + companyCode + " an das DMS übergeben");
			} catch (OWSException | JAXBException | CobolRuntimeException | RuntimeException e) {
				LOG.error("Fehler bei der Abfrage OWS " + description + " für Firma " + companyCode, e);
			} finally {
				// The file stays null when the failure happens before writeToDmsTmp; otherwise it
				// is deleted whether the import succeeded or not.
				if (file != null) {
					try {
						Files.deleteIfExists(file);
					} catch (IOException e) {
						LOG.warn("Konnte die Datei " + file + " nicht löschen", e);
					}
				}
			}
		}
	}

	/**
	 * Schreibt ein Antwort-Element als XML-Datei in das Tmp-Verzeichnis des DMS.
	 */
	private Path writeToDmsTmp(Element element, String prefix) throws OWSException {
		try {
			// createTempFile adds a unique part between prefix and suffix, e.g.
			// "owsClaimStatus…xml", so parallel pulls never share a file.
			Path file = Files.createTempFile(fordService.getServerContext().getDmsEngine().getTmpPath(), prefix, ".xml");
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			// Serializes only the given element's subtree, written as UTF-8.
			transformer.transform(new DOMSource(element), new StreamResult(file.toFile()));
			return file;
		} catch (IOException | TransformerException e) {
			throw new OWSException("Die Antwort konnte nicht gespeichert werden", e);
		}
	}

	private static Element call(SOAPMessage request) throws OWSException {
		SOAPConnection connection = null;
		try {
			// saveChanges applies the built headers and body to the message before it is sent.
			request.saveChanges();
			connection = SOAPConnectionFactory.newInstance().createConnection();
			// A new connection per call, closed in the finally block.
			SOAPMessage response = connection.call(request, getEndpoint());
			SOAPBody body = response.getSOAPBody();
			if (body.hasFault()) {
				// A SOAP fault becomes OWSException carrying fault code and fault string.
				throw new OWSException("SOAP-Fault von Ford: " + body.getFault().getFaultCode() + " - " + body.getFault().getFaultString());
			}
			Element result = null;
			// Skips non-element nodes such as whitespace text and stops at the first element
			// found.
			for (org.w3c.dom.Node n = body.getFirstChild(); n != null && result == null; n = n.getNextSibling()) {
				if (n instanceof Element e) {
					result = e;
				}
			}
			if (result == null) {
				throw new OWSException("Leere Antwort von Ford erhalten");
			}
			return result;
		} catch (SOAPException e) {
			throw new OWSException("Fehler bei der Kommunikation mit Ford: " + e.getLocalizedMessage(), e);
		} finally {
			if (connection != null) {
				try {
					// A failing close is ignored so it cannot replace the result or the exception
					// already thrown.
					connection.close();
				} catch (SOAPException ignoriert) {
				}
			}
		}
	}
}
