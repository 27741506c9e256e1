/*
 * Shared flow of the XFI interfaces that send DMS data as STAR documents. The DMS calls the
 * generic servlet with the name of a file in its tmp directory. push copies the file and stores it
 * as raw trace data, lets the subclass turn it into documents via createDocuments, and stores and
 * enqueues each document as its own transfer. The TransferQueue later calls sendTransferData,
 * which loads the stored XML, wraps it in a ProcessMessage and sends it through a cached port.
 * start must run before push, because it creates the queue; createBOD, add and addCustomer help
 * subclasses build the documents.
 */
package de.pridanex.core.service.manufacturer.ford.xfi;

import de.pridanex.api.client.LoginSession;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.generic.GenericServlet;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.service.DynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.ford.FordEnvironment;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.pridanex.core.service.manufacturer.ford.XMLUtils;
import de.pridanex.core.service.manufacturer.ford.xfi.beans.DMSCustomer;
import de.pridanex.core.service.manufacturer.ford.xfi.beans.Datenschutz;
import de.pridanex.core.statics.Environment;
import de.pridanex.core.utils.Utils;
import de.renvofen.commons.JSONUtils;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;
import de.lanvotix.globals.Brand;
import de.bravania.shared.db.file.DatabaseFile;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.metadata.Metadata;
import de.bravania.shared.service.manufacturer.ford.xfi.EvaluationType;

import jakarta.xml.soap.SOAPException;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.soap.SOAPBinding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.cxf.ws.addressing.WSAddressingFeature;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Gemeinsamer Ablauf der XFI-Schnittstellen, deren DMS-Daten als STAR-Dokument über
 * {@link XFITransportPort} gesendet werden: Das DMS übergibt eine Datei aus seinem Tmp-Verzeichnis,
 * die Unterklasse liest sie mit den Parsern der Schnittstelle und erzeugt die Dokumente, die über
 * die {@link TransferQueue} versendet werden. Der Endpunkt kann über die System-Property
 * "ford.xfi.url" gesetzt werden.
 */
public abstract class AbstractXFIDocumentContext extends AbstractXFIServiceContext implements DynamicSubService, GenericServlet {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractXFIDocumentContext.class);

	/**
	 * Namespace of every element created through add; only ActionCriteria and ActionExpression use
	 * OAGIS_NS.
	 */
	protected static final String STAR_NS = "http://www.starstandard.org/STAR/5";
	protected static final String OAGIS_NS = "http://www.openapplications.org/oagis/9";

	private final XFIInterface xfiInterface;
	private final String prefix;
	private final String pushMethod;
	private final String motiveRetailTestUrl;

	/**
	 * Null until start creates it; shutdown checks for null because start can fail before that
	 * point.
	 */
	private TransferQueue transferQueue;
	/**
	 * Created on the first send and reused afterwards; startTestCase and stopTestCase repoint its
	 * endpoint when it already exists.
	 */
	private XFITransportPort port;

	/**
	 * @param prefix              Präfix der Parameter, z.B. "cu" für "company[{company}].cu.enable"
	 * @param pushMethod          Name der Servlet-Funktion zur Übergabe der DMS-Daten
	 * @param motiveRetailTestUrl Endpunkt der MotiveRetail-Tests
	 */
	protected AbstractXFIDocumentContext(FordService fordService, XFIInterface xfiInterface, String prefix, String pushMethod, String motiveRetailTestUrl) {
		super(fordService);
		this.xfiInterface = xfiInterface;
		this.prefix = prefix;
		this.pushMethod = pushMethod;
		this.motiveRetailTestUrl = motiveRetailTestUrl;
	}

	/**
	 * Checked both in push and again in sendTransferData, so a company disabled after queueing
	 * gets OTHERERROR at send time.
	 */
	protected abstract boolean isEnabled(CompanyConfiguration companyConfiguration);

	/**
	 * Liest die DMS-Datei und erzeugt die zu sendenden STAR-Dokumente.
	 */
	protected abstract List<Document> createDocuments(CompanyConfiguration companyConfiguration, Path dmsFile) throws XFIException;

	@Override
	public String getSubServiceId() {
		return "XFI::" + xfiInterface;
	}

	@Override
	public void start() throws ServiceException {
		// The key "Ford::" plus the interface is the same one that shutdown removes.
		fordService.getServerContext().getGenericMessageReceiverContext().setGenericServerMessageReceiver("Ford::" + xfiInterface, this);
		try {
			// A stored evaluation type means a test case was running when the service stopped;
			// startTestCase writes it and stopTestCase deletes it.
			String evaluationType = fordService.getSettings().getString(prefix + ".test.evaluation-type");
			if (evaluationType != null) {
				LOG.warn("Wiederherstellen des Testszenarios " + evaluationType + " für " + xfiInterface);
				enableTestSzenario(EvaluationType.valueOf(evaluationType), fordService.getSettings().getString(prefix + ".test.evaluation-type-id"),
						fordService.getSettings().getString(prefix + ".test.trigger-id"));
			}
			// The queue is created only after the test scenario has been restored, so queued
			// transfers start under the restored test mode.
			transferQueue = new TransferQueue(fordService, this, databaseEngine, databaseFileServer, xfiInterface);
			transferQueue.loadDataAndStart();
		} catch (XFIException e) {
			throw new ServiceException(e);
		}
	}

	@Override
	public void shutdown() {
		if (transferQueue != null) {
			transferQueue.shutdown();
		}
		fordService.getServerContext().getGenericMessageReceiverContext().removeGenericServerMessageReceiver("Ford::" + xfiInterface);
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		// Every DMS company is checked, whether or not it has a company configuration.
		for (Firma f : fordService.getServerContext().getDmsEngine().getFirmen()) {
			ConfigurationChangeEntry entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}]." + prefix + ".enable");
			// Enabling the interface requires a non-empty dealer number in the same change event;
			// a disabled interface is always Ok.
			if (entry.getNewValue().getBoolean()
					&& !event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].dealer-number").getNewValue().isNotEmpty()) {
				entry.setTestResult(ConfigurationChangeEntry.Result.Error,
						xfiInterface.getLongName() + " in Firma " + f.getFirmenNr() + " benötigt die Händlernummer");
			} else {
				entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
			}
		}
	}

	@Override
	public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException {
		// Only the push method given to the constructor is accepted.
		if (!pushMethod.equals(method)) {
			throw new GenericException("Unbekannte Funktion " + method);
		}
		JSONObject params = parameter.getRequestParameter();
		JSONUtils.requireParameterNonNull(params, "filename");
		LoginSession loginSession = parameter.getLoginSession();
		if (loginSession == null) {
			throw new GenericException("Keine LoginSession angegeben");
		}

		Path tmpPath = fordService.getServerContext().getDmsEngine().getTmpPath();
		Path path = tmpPath.resolve(params.getString("filename"));
		Path normalizedTmpPath = tmpPath.toAbsolutePath().normalize();
		Path normalizedPath = path.toAbsolutePath().normalize();
		// Both paths are made absolute and normalized before comparing, so a name such as
		// "a/../../x.txt" that leaves the tmp directory, or "." that names the directory itself,
		// is rejected.
		if (!normalizedPath.startsWith(normalizedTmpPath) || normalizedPath.equals(normalizedTmpPath)) {
			throw new GenericException("Ungültiger Dateiname: " + params.getString("filename"));
		}

		try {
			// The company comes from the logged-in employee; a company without configuration
			// arrives as null and push rejects it.
			push(fordService.getCompanyConfiguration(loginSession.getMitarbeiter().getCompanyCode()), loginSession.getMitarbeiter().getId(), path);
		} catch (XFIException e) {
			LOG.error("Fehler bei der Übergabe der Daten vom DMS an den Dienst", e);
			// For format errors from the DMS data the parser's message is appended, so the caller
			// sees what was wrong in the file.
			if (e.getCause() instanceof DMSFormatException) {
				throw new GenericException(e.getLocalizedMessage() + ": " + e.getCause().getLocalizedMessage(), e);
			}
			throw new GenericException(e);
		} finally {
			try {
				// The DMS-supplied file is deleted whether push succeeded or failed.
				Files.deleteIfExists(path);
			} catch (IOException e) {
				LOG.error("Konnte die Datei " + path.toAbsolutePath() + " nach dessen Verarbeitung nicht löschen", e);
			}
		}
		return GenericServletResponse.VOID;
	}

	/**
	 * Speichert die Rohdaten, erzeugt die Dokumente und stellt jedes als eigenen Transfer in die
	 * Warteschlange.
	 */
	void push(CompanyConfiguration companyConfiguration, int employeeId, Path path) throws XFIException {
		// Checks run in this order: configuration, enabled interface, employee ID 0 and file
		// existence; the first failing one is reported.
		if (companyConfiguration == null) {
			throw new XFIException("Für diese Firma wurde die Ford-Schnittstelle nicht konfiguriert!");
		} else if (!isEnabled(companyConfiguration)) {
			throw new XFIException("Für die angegebene Firma " + companyConfiguration.getFirma().getFirmenNr() + " wurde die Schnittstelle '"
					+ xfiInterface.getLongName() + "' nicht aktiviert!");
		} else if (employeeId == 0) {
			throw new XFIException("Es wurde keine Mitarbeiter-ID gesetzt");
		} else if (!Files.exists(path)) {
			throw new XFIException("Die übergebene Datei existiert nicht: " + path.toAbsolutePath());
		}

		int companyCode = companyConfiguration.getFirma().getFirmenNr();
		Path dmsImportFile = null;
		try {
			// One process ID links the raw data, every transfer and every outgoing file of this
			// push in the trace.
			int processId = databaseFileServer.getNextGlobalUniqueProcessId();
			dmsImportFile = fordService.getServerContext().getDmsEngine().getTmpPath()
					.resolve(Utils.createDebugFilename(xfiInterface.toString(), "" + processId, "DMS-Export") + ".txt");
			// Files.copy without options throws if the target already exists; that IOException
			// ends as XFIException below.
			Files.copy(path, dmsImportFile);

			// The raw data is kept as a trace file and deleted automatically after the configured
			// number of trace-file days.
			DatabaseFile rawInputData = databaseFileServer.createDatabaseFileBuilder().from(dmsImportFile)
					.setName("push" + xfiInterface.getLongName() + ".txt").setCompanyCode(companyCode).setMediaType("text/plain")
					.setCreateBy(employeeId).autoDeleteIn(Duration.ofDays(databaseFileServer.getTracefilesKeepDays()))
					.withMetadata(databaseFileServer.createMetadataBuilder().setDirection(Metadata.Direction.Local)
							.withDescription(xfiInterface.getLongName() + " Roh-Daten vom DMS").setBrand(Brand.FORD)
							.setProcessId(processId).isTraceFile().build())
					.build();

			// Each document gets its own TransferData, so the documents of one DMS file are sent
			// and tracked separately.
			for (Document document : createDocuments(companyConfiguration, dmsImportFile)) {
				TransferData transferData = transferQueue.createNewTransferData(companyCode, processId, rawInputData.getId(), employeeId,
						companyConfiguration.getDealerNumber(), null);
				try {
					byte[] buf = toBytes(document);
					DatabaseFile data = databaseFileServer.createDatabaseFileBuilder().from(new ByteArrayInputStream(buf))
							.setName(document.getDocumentElement().getLocalName() + ".xml").setCompanyCode(companyCode).setSize(buf.length)
							.setMediaType("text/xml").setCreateBy(employeeId).setFileCreationTime(new Date())
							.withMetadata(databaseFileServer.createMetadataBuilder().setDirection(Metadata.Direction.Outgoing)
									.setBrand(Brand.FORD).setProcessId(processId)
									.withDescription(xfiInterface.getLongName() + "-Daten für Ford").build())
							.build();
					transferQueue.enqueueWithData(transferData, data.getId());
				} catch (DatabaseFileException | TransformerException | RuntimeException e) {
					// The error is logged on this document's transfer and push stops; documents
					// enqueued earlier in the loop stay in the queue.
					transferQueue.setParseErrorLog(transferData, "Fehler beim Erstellen der Anfrage", e);
					throw new XFIException("Fehler beim Erstellen der Anfrage", e);
				}
			}
		} catch (IOException e) {
			throw new XFIException("Konnte die Datei zur lokalen Verarbeitung nicht kopieren", e);
		} catch (DatabaseFileException e) {
			// Only failures while storing the raw data reach here, because errors inside the loop
			// are already turned into XFIException.
			throw new XFIException("Datei konnte nicht verarbeitet werden", e);
		} finally {
			// While a test is active the copied file is not deleted and stays in the tmp
			// directory.
			if (dmsImportFile != null && !isTestActivated()) {
				try {
					Files.deleteIfExists(dmsImportFile);
				} catch (IOException e) {
					LOG.error("Konnte die Datei " + dmsImportFile.toAbsolutePath() + " nicht löschen", e);
				}
			}
		}
	}

	@Override
	public synchronized void startTestCase(EvaluationType evaluationType, String triggerId) throws XFIException {
		// Only PHASE2 is accepted; any other type is rejected before anything is changed.
		if (evaluationType != EvaluationType.PHASE2) {
			throw new XFIException("Für " + xfiInterface.getLongName() + " ist nur das Test-Szenario " + EvaluationType.PHASE2 + " möglich");
		}
		enableTestSzenario(evaluationType, null, null);
		// Without a port nothing has been sent yet, and getPort takes the new endpoint from
		// getEndpoint when it builds the port.
		if (port != null) {
			((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, getEndpoint());
		}
		// Persisted so that start restores the scenario after a restart.
		fordService.getSettings().setString(prefix + ".test.evaluation-type", evaluationType.toString());
	}

	@Override
	public synchronized void stopTestCase() throws XFIException {
		disableTestSzenario();
		// In a test environment the port keeps its current endpoint.
		if (port != null && !Environment.IS_TEST_ENVIRONMENT) {
			((BindingProvider) port).getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, getEndpoint());
		}
		fordService.getSettings().delete(prefix + ".test.evaluation-type");
		fordService.getSettings().delete(prefix + ".test.evaluation-type-id");
		fordService.getSettings().delete(prefix + ".test.trigger-id");
	}

	@Override
	protected ImportTransferDataResult importTransferData(TransferData transferData) throws XFIException {
		// These interfaces only send, so every import request ends as OTHERERROR.
		return ImportTransferDataResult.CreateResult(ImportTransferDataResult.ImportResult.OTHERERROR,
				"Für " + xfiInterface.getLongName() + " gibt es keine einzuspielenden Daten");
	}

	@Override
	protected synchronized SendTransferDataResult sendTransferData(TransferData transferData) throws XFIException {
		// Reports success without contacting the gateway, so the queue treats the transfer as done
		// and does not retry it.
		if (Environment.IS_TEST_ENVIRONMENT && !isTestActivated()) {
			LOG.warn("Datenübergabe in ein Test-System ohne aktivierten Test-Modus. Bestätige den Versand, aber führe keine Kommunikation aus");
			return SendTransferDataResult.EmptyOkResult;
		}
		CompanyConfiguration companyConfiguration = fordService.getCompanyConfiguration(transferData.getCompanyNumber());
		// Checked again at send time because configuration can change while a transfer waits in
		// the queue.
		if (companyConfiguration == null || !isEnabled(companyConfiguration)) {
			return SendTransferDataResult.CreateResult(SendTransferDataResult.SendResult.OTHERERROR,
					"Für die angegebene Firma ist die Schnittstelle " + xfiInterface.getLongName() + " nicht aktiv");
		}

		XFITransportPort.ProcessMessage message = new XFITransportPort.ProcessMessage();
		XFITransportPort.Content content = new XFITransportPort.Content();
		content.id = "star";
		try {
			DatabaseFile dbFile = databaseFileServer.loadFile(transferData.getDataFileId());
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Parsed namespace-aware so the STAR and OAGIS namespaces of the stored document reach
			// the message unchanged.
			content.any.add(factory.newDocumentBuilder().parse(dbFile.getInputStream()).getDocumentElement());
		} catch (DatabaseFileException | IOException | SAXException | ParserConfigurationException e) {
			// Load or parse errors are OTHERERROR and not TEMPFAIL, since a broken stored file
			// would fail the same way again.
			return SendTransferDataResult.CreateResult(SendTransferDataResult.SendResult.OTHERERROR,
					"Fehler beim Einladen der Datei aus der Datenbank", e);
		}
		message.payload.content.add(content);

		try {
			XFITransportPort p = getPort(companyConfiguration);
			// A trace handler is attached for every send and records the sent data under the
			// transfer's process ID.
			attachTraceHandler(xfiInterface, p, transferData.getCompanyNumber(), null, transferData.getProcessId(),
					"Gesendete " + xfiInterface.getLongName() + "-Daten");
			p.processMessage(message);
			return SendTransferDataResult.EmptyOkResult;
		} catch (SOAPException e) {
			// A SOAPException from building the port counts as temporary, so the queue may retry.
			return SendTransferDataResult.CreateResult(SendTransferDataResult.SendResult.TEMPFAIL, "Fehler beim Beziehen des ProcessPorts", e);
		} catch (WebServiceException e) {
			String temporaryProblemMessage = handleWellKnownTemporarlyProblems(LOG, "sendTransferData", transferData.getCompanyNumber(),
					transferData.getCreateBy(), e);
			// A known temporary problem yields TEMPFAIL; any other web service error is FORDERROR,
			// and the message says the data will not be resent.
			if (temporaryProblemMessage != null) {
				return SendTransferDataResult.CreateResult(SendTransferDataResult.SendResult.TEMPFAIL, temporaryProblemMessage, e);
			}
			return SendTransferDataResult.CreateResult(SendTransferDataResult.SendResult.FORDERROR,
					"Fehler während des Sendevorgangs. Ausnahme '" + e.getLocalizedMessage() + "'. Die Daten werden nicht erneut gesendet!", e);
		}
	}

	/**
	 * Precedence: the MotiveRetail test URL, then the QA gateway when a test is active or in a
	 * test environment, otherwise production; the system property "ford.xfi.url" overrides all
	 * three. Example: a test environment without MotiveRetail test uses the QA gateway.
	 */
	private String getEndpoint() {
		String endpoint = FordEnvironment.B2D_OAUTH_PRODUCTION_SERVICE_URL;
		if (isMotiveRetailTest()) {
			endpoint = motiveRetailTestUrl;
		} else if (isTestActivated() || Environment.IS_TEST_ENVIRONMENT) {
			endpoint = FordEnvironment.B2D_OAUTH_QA_SERVICE_URL;
		}
		return System.getProperty("ford.xfi.url", endpoint);
	}

	/**
	 * The port is built once with SOAP 1.1 and WS-Addressing, but addressing and site code are set
	 * again on every call because one port serves all companies. getPort is only called from the
	 * synchronized sendTransferData, so these per-company settings cannot interleave.
	 */
	private XFITransportPort getPort(CompanyConfiguration companyConfiguration) throws SOAPException {
		if (port == null) {
			QName portName = new QName(XFITransportPort.NS, "StarTransport");
			Service service = Service.create(new QName(XFITransportPort.NS, xfiInterface.getLongName() + "WebService"));
			service.addPort(portName, SOAPBinding.SOAP11HTTP_BINDING, getEndpoint());
			XFITransportPort p = service.getPort(portName, XFITransportPort.class, new WSAddressingFeature());
			configureClientWithDefaults(p);
			port = p;
		}
		// The addressing target is the XFI service URN followed by the interface's long name.
		reconfigureAdressing(port, "urn:ford/star/services/v1/XFI/" + xfiInterface.getLongName());
		appendSiteCodeHeader(port, companyConfiguration.getSiteCode());
		return port;
	}

	private static byte[] toBytes(Document document) throws TransformerException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// Default transformer without output properties; the bytes become the stored outgoing XML
		// file.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(os));
		return os.toByteArray();
	}

	/*
	 * Aufbau der STAR-Dokumente
	 */

	/**
	 * Erzeugt ein STAR-Dokument mit ApplicationArea und Process-Angabe.
	 *
	 * @return das Element "&lt;bodName&gt;DataArea", das die Unterklasse befüllt
	 */
	protected Element createBOD(String bodName, CompanyConfiguration companyConfiguration, boolean history) throws XFIException {
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new XFIException("Kein XML-Parser verfügbar", e);
		}
		// The root element is named after the BOD and carries release, environment and language
		// attributes.
		Element root = document.createElementNS(STAR_NS, bodName);
		document.appendChild(root);
		root.setAttribute("releaseID", "5.10.2");
		root.setAttribute("systemEnvironmentCode", getSystemEnvironmentCode());
		root.setAttribute("languageCode", "de-DE");

		Element applicationArea = add(root, "ApplicationArea", null);
		Element sender = add(applicationArea, "Sender", null);
		add(sender, "CreatorNameCode", "DMSCO");
		add(sender, "SenderNameCode", "XX");
		add(sender, "DealerNumberID", companyConfiguration.getDealerNumber());
		add(sender, "AreaNumber", "1");
		add(sender, "DealerCountryCode", "DE");
		add(sender, "LanguageCode", "de-DE");
		add(sender, "SystemVersion", fordService.getServerContext().getSystemInformation().getDmsVersion().getShortVersion());
		add(sender, "PartyID", "CPS001");
		// TaskID is "H" for history data and "D" otherwise.
		add(sender, "TaskID", history ? "H" : "D");
		add(applicationArea, "CreationDateTime", XMLUtils.createXMLGregorianCalendar(new Date(), true, false));
		add(applicationArea, "BODID", UUID.randomUUID());
		// Destination is always written as an empty element.
		add(applicationArea, "Destination", null);

		Element dataArea = add(root, bodName + "DataArea", null);
		Element process = add(dataArea, "Process", null);
		// ActionCriteria and ActionExpression use the OAGIS namespace with the "oa" prefix, unlike
		// the STAR elements created through add.
		Element criteria = document.createElementNS(OAGIS_NS, "oa:ActionCriteria");
		process.appendChild(criteria);
		Element expression = document.createElementNS(OAGIS_NS, "oa:ActionExpression");
		expression.setAttribute("actionCode", "Add");
		expression.setTextContent("S");
		criteria.appendChild(expression);
		// Process is already the first child of the returned DataArea, so anything a subclass adds
		// follows it.
		return dataArea;
	}

	/**
	 * Hängt ein STAR-Element an. Ein Wert wird als Text gesetzt (Beträge in Cent als Dezimalzahl
	 * über {@link #amount(int)}); <code>null</code> erzeugt ein leeres Element.
	 */
	protected static Element add(Element parent, String name, Object value) {
		Element element = parent.getOwnerDocument().createElementNS(STAR_NS, name);
		if (value != null) {
			// The value's toString becomes the text, e.g. a UUID, a date value or a BigDecimal
			// from amount.
			element.setTextContent(value.toString());
		}
		parent.appendChild(element);
		return element;
	}

	protected static BigDecimal amount(int cents) {
		// Scale 2 turns cents into a decimal amount: 1999 gives 19.99, 100 gives 1.00 and -5 gives
		// -0.05.
		return BigDecimal.valueOf(cents, 2);
	}

	/**
	 * Partei eines Kunden: immer die DMS-Kundennummer; Namen nur mit Einwilligung zur Weitergabe an
	 * Ford, Anschrift und Kontaktdaten nur, soweit für Ford freigegeben.
	 */
	protected static void addCustomer(Element parent, String partyName, DMSCustomer customer) {
		Element party = add(parent, partyName, null);
		// The customer number is always sent; without isDatenschutzFord the party contains nothing
		// else.
		add(party, "PartyID", customer.getKdnr());
		if (!customer.isDatenschutzFord()) {
			return;
		}
		if (customer.getCompanyName() != null) {
			add(add(party, "SpecifiedOrganization", null), "CompanyName", customer.getCompanyName());
		}
		// Once isDatenschutzFord holds, SpecifiedPerson is always added, even when every name
		// field is null.
		Element person = add(party, "SpecifiedPerson", null);
		if (customer.getVorname() != null) {
			add(person, "GivenName", customer.getVorname());
		}
		if (customer.getNachname() != null) {
			add(person, "FamilyName", customer.getNachname());
		}
		if (customer.getAnrede() != null) {
			add(person, "SalutationText", customer.getAnrede());
		}
		if (customer.getDatenschutzPostFord() == Datenschutz.FREIGABE) {
			// The address needs FREIGABE for post; its fields are added even when null and then
			// appear as empty elements.
			Element address = add(person, "ResidenceAddress", null);
			add(address, "LineOne", customer.getStrasse());
			add(address, "CityName", customer.getOrt());
			add(address, "Postcode", customer.getPlz());
		}
		addContact(person, "TelephoneCommunication", "Home", customer.getTelefonPrivat(), customer.getDatenschutzTelefonPrivatFord());
		addContact(person, "TelephoneCommunication", "Work", customer.getTelefonGeschaeft(), customer.getDatenschutzTelefonGeschaeftFord());
		addContact(person, "TelephoneCommunication", "Mobile", customer.getTelefonMobil(), customer.getDatenschutzTelefonMobilFord());
		addContact(person, "URICommunication", "Email", customer.getEmail(), customer.getDatenschutzEmailFord());
	}

	private static void addContact(Element person, String name, String useCode, String value, Datenschutz datenschutz) {
		// A contact is only written when a value exists and its own flag is FREIGABE; otherwise no
		// element is created.
		if (value != null && datenschutz == Datenschutz.FREIGABE) {
			Element contact = add(person, name, null);
			add(contact, "UseCode", useCode);
			// URICommunication stores its value as URIID, telephone entries as CompleteNumber.
			add(contact, name.startsWith("URI") ? "URIID" : "CompleteNumber", value);
		}
	}
}
