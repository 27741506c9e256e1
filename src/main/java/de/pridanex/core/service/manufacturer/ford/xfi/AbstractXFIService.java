/*
 * Base for XFI SOAP clients built on CXF. It prepares a client port with a bearer-token
 * interceptor, an HTTP header map, optional MotiveRetail test interceptors and headers, and shared
 * timeouts, and it records each SOAP exchange as a trace file. Whether a test scenario is active
 * is held only in evaluationType, which selects the QA or live token requestor, the environment
 * code and the extra test headers. enableTestSzenario and disableTestSzenario only change the
 * client after configureClientWithDefaults has stored it; before that they just record the
 * scenario, which configureClientWithDefaults then applies. Subclasses supply the send, import and
 * test-case operations.
 */
package de.pridanex.core.service.manufacturer.ford.xfi;

import _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9.unqualifieddatatypes._1.CodeType;
import _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9.unqualifieddatatypes._1.IdentifierType;
import _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9.unqualifieddatatypes._1.NameType;
import _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9.unqualifieddatatypes._1.ObjectFactory;
import _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9.unqualifieddatatypes._1.TextType;

import de.pridanex.core.auth.BearerToken;
import de.pridanex.core.auth.BearerTokenException;
import de.pridanex.core.auth.BearerTokenRequestor;
import de.pridanex.core.db.DatabaseEngine;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.service.manufacturer.ford.BearerTokenOutInterceptor;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.pridanex.core.service.manufacturer.ford.fordstar.RemovePayloadManifestHeaderInterceptor;
import de.pridanex.core.utils.Utils;
import de.pridanex.shared.JAXBContextLoader;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;
import de.bravania.shared.db.file.DatabaseFileBuilder;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.db.file.metadata.Metadata;
import de.bravania.shared.db.file.metadata.MetadataBuilder;
import de.bravania.shared.service.manufacturer.ford.xfi.EvaluationType;

import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPFactory;
import jakarta.xml.ws.BindingProvider;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.cxf.binding.soap.SoapHeader;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.ClientImpl;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.headers.Header;
import org.apache.cxf.message.Message;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.cxf.ws.addressing.AddressingProperties;
import org.apache.cxf.ws.addressing.AttributedURIType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstrakte Klasse für die Kommunikationskomponenten von XFI.
 */
public abstract class AbstractXFIService implements BearerTokenRequestor {
	private static final Logger LOG = LoggerFactory.getLogger(AbstractXFIService.class);
	/**
	 * 2*1024*1024 = 2,097,152.
	 */
	protected static final int MESSAGE_SIZE_LIMIT = 2*1024*1024;
	
	/**
	 * Shared JAXB object factories, created once per class and used by the static create helpers
	 * and by subclasses.
	 */
	protected static ObjectFactory unqualifiedObjectFactory = new ObjectFactory();
	protected static _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.qualifieddatatypes._1.ObjectFactory qualifiedObjectFactory
				= new _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.qualifieddatatypes._1.ObjectFactory();
	protected static _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9.ObjectFactory oagisObjectFactory
				= new _generated.service.manufacturer.ford.xfi.mixed.org.openapplications.oagis._9.ObjectFactory();
	protected static _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.ObjectFactory starstandardFactory
				= new _generated.service.manufacturer.ford.xfi.mixed.org.starstandard.star._5.ObjectFactory();
	
	protected FordService fordService;
	
	/**
	 * The constructor reads the database engine through fordService's server context, so neither
	 * may be null; the file server looked up here is the store that attachTraceHandler writes
	 * trace files into.
	 */
	public AbstractXFIService(FordService fordService) {
		this.fordService = fordService;
		
		databaseEngine = fordService.getServerContext().getDatabaseEngine();
		databaseFileServer = databaseEngine.getFileServer("M012");
		
		// The STAR JAXB context is built from the class of starstandardFactory; that static field
		// is already set because static initialisers run before any constructor.
		starstandardJAXBContextLoader = JAXBContextLoader.newInstance(starstandardFactory.getClass());
	}
	
	public abstract void startTestCase(EvaluationType type, String evalutationTypeId) throws XFIException;
	public abstract void stopTestCase() throws XFIException;
	
	/**
	 * The choice is made on every call, so switching a scenario on or off takes effect at the next
	 * token request; configureClientWithDefaults registers BearerTokenOutInterceptor with this
	 * instance.
	 */
	@Override
	public BearerToken requestBearerToken() throws BearerTokenException {
		if (isTestActivated()) {
			// Im Test Szenario benutze den QA Token Generator
			return fordService.getQaBearerTokenRequestor().requestBearerToken();
		} else {
			// Im Live System benutze den eigenen Token Requestor
			return fordService.getLiveBearerTokenRequestor().requestBearerToken();
		}
	}
	
	/**
	 * Returns "Test" whenever any evaluation type is set, PHASE2 included, and "Production"
	 * otherwise.
	 */
	protected String getSystemEnvironmentCode() {
		if (isTestActivated()) {
			return "Test";
		} else {
			return "Production";
		}
	}
	
	/**
	 * Unlike createUnqualifiedCode there is no null check here; the value goes to setValue as
	 * given.
	 */
	protected static IdentifierType createUnqualifiedIdentifier(String value) {
		IdentifierType type = unqualifiedObjectFactory.createIdentifierType();
		type.setValue(value);
		return type;
	}
	
	protected static TextType createUnqualifiedText(String value) {
		TextType type = unqualifiedObjectFactory.createTextType();
		type.setValue(value);
		return type;
	}
	
	/**
	 * A null input returns null rather than a CodeType, so optional codes can be passed through
	 * without a check by the caller.
	 */
	protected static CodeType createUnqualifiedCode(String value) {
		if (value == null) return null;
		CodeType type = unqualifiedObjectFactory.createCodeType();
		type.setValue(value);
		return type;
	}
	
	protected static NameType createUnqualifiedName(String value) {
		NameType type = unqualifiedObjectFactory.createNameType();
		type.setValue(value);
		return type;
	}
	
	/**
	 * Rekonfiguriert die WS-Addressing Eigenschaften im Binding Port (= CXF Client).
	 * 
	 * @param port Binding Port
	 * @param to Ziel-URL
	 */
	protected static void reconfigureAdressing(Object port, String to) {
		// Only the To address is set; putting it under this request-context key replaces any
		// addressing properties stored there before.
		AddressingProperties maps = new AddressingProperties();
		AttributedURIType attributedURIType = new AttributedURIType();
		attributedURIType.setValue(to);
		maps.setTo(attributedURIType);
		
		// The port must be a BindingProvider, otherwise the cast throws a ClassCastException.
		Map<String, Object> requestContext = ((BindingProvider)port).getRequestContext();
		requestContext.put("jakarta.xml.ws.addressing.context", maps);
	}
	
	/**
	 * Setzt im SOAP Request den SiteCode im Header name="FordDealerIdentity" namespace="urn:ford/star/security/v1.0".
	 * Eine bereits vorhandene Header-Liste wird dabei ersetzt.
	 * 
	 * @param port Binding Port
	 * @param siteCode
	 * @throws SOAPException
	 */
	protected static void appendSiteCodeHeader(Object port, String siteCode) throws SOAPException {
		org.apache.cxf.endpoint.Client client = org.apache.cxf.frontend.ClientProxy.getClient(port);

		SOAPFactory sf = SOAPFactory.newInstance();

		// Builds fordID:FordDealerIdentity with one fordID:SiteCode child holding the site code as
		// text, both in the namespace declared on the outer element.
		SOAPElement s_fdi = sf.createElement(new QName("urn:ford/star/security/v1.0", "FordDealerIdentity", "fordID"));
		s_fdi.addNamespaceDeclaration("fordID", "urn:ford/star/security/v1.0");
		
		SOAPElement s_sc = sf.createElement(new QName("urn:ford/star/security/v1.0", "SiteCode", "fordID"));
		s_sc.setTextContent(siteCode);
		
		s_fdi.addChildElement(s_sc);
		
		SoapHeader fdi_header = new SoapHeader(new QName("urn:ford/star/security/v1.0", "FordDealerIdentity"), s_fdi);
		
		List<Header> headersList = new ArrayList<Header>();
		headersList.add(fdi_header);
		client.getRequestContext().put(Header.HEADER_LIST, headersList);
	}
	
	/**
	 * These initialisers run before the constructor body, so the values the constructor assigns
	 * are kept even though the fields are declared after it.
	 */
	protected DatabaseFileServer databaseFileServer = null;
	protected DatabaseEngine databaseEngine = null;
	protected JAXBContextLoader starstandardJAXBContextLoader = null;
	/**
	 * Set by configureClientWithDefaults; while it is null the test-scenario methods only record
	 * their arguments.
	 */
	protected Client client;
	
	/**
	 * A non-null evaluationType means a test scenario is active; evaluationTypeId and triggerId
	 * are sent as MotiveRetail HTTP headers.
	 */
	protected EvaluationType evaluationType;
	protected String evaluationTypeId;
	protected String triggerId;
	
	protected abstract SendTransferDataResult sendTransferData(TransferData transferData) throws XFIException;
	protected abstract ImportTransferDataResult importTransferData(TransferData transferData) throws XFIException;
	

	/**
	 * Returns a short text for network problems, the full message when the cause is a
	 * BearerTokenException, and null for anything else so the caller handles it itself. Network
	 * problems are logged as warnings with the stack trace only at debug level; token failures are
	 * logged as errors.
	 */
	protected String handleWellKnownTemporarlyProblems(Logger logger, String processName, int companyNumber, int mitarbeiterNummer, Throwable e) {
		String message = "Fehler während des Sendevorgangs.";
		if (Utils.isNetworkProblemException(e)) {
			message += " Temporäres Verbindungsproblem '" + e.getLocalizedMessage() + "'. Die Übermittlung wird zu einem späteren Zeitpunkt wiederholt";
			LoggerUtils.warn(logger, "[{0} - Firma:{1}] {2}", processName,companyNumber, message);
			if (logger.isDebugEnabled()) logger.debug("Stacktrace zur vorherigen Warnung", e);
			return "Temporäres Verbindungsproblem";
		} else if (e.getCause() != null && e.getCause() instanceof BearerTokenException) {
			message += " Authentifizierungsfehler '" + e.getLocalizedMessage() + "'. Die Übermittlung wird zu einem späteren Zeitpunkt wiederholt";
			LoggerUtils.error(logger, "[{0} - Firma:{1}] {2}", processName,companyNumber, message);
			return message;
		}
		return null;
	}
	
	/**
	 * The scenario fields are stored before the client check, so a later
	 * configureClientWithDefaults can still apply them when no client exists yet.
	 */
	protected void enableTestSzenario(EvaluationType evaluationType, String evalutationTypeId, String triggerId) throws XFIException {
		this.evaluationType = evaluationType;
		this.evaluationTypeId = evalutationTypeId;
		this.triggerId = triggerId;
		if (client == null) {
			return;
		}
		LOG.info("Aktiviere " + evaluationType + " TestSzenario");
		
		// Each interceptor is added only while its field is null, so repeated calls do not
		// register it twice.
		if (isMotiveRetailTest()) {
			setMotiveRetailHTTPHeader();
			
			// Umgehung des Authorization-Transformation-Bugs bei MotiveRetail
			if (motiveReatilPrettyPrintingOutInterceptor == null) {
				LOG.warn("MotiveRetail Bug-Prevention: Anhängen des MotiveRetailPrettyPrintingOutInterceptor zur Vermeidung des Authorization-Transformation-Bugs bei MotiveRetail");
				motiveReatilPrettyPrintingOutInterceptor = new MotiveRetailPrettyPrintingOutInterceptor(3);
				client.getOutInterceptors().add(motiveReatilPrettyPrintingOutInterceptor);
			}
			
			// Manipuliere den falsch gesendeten RelatesTo Message-Header
			if (motiveRetailManipulateMessageIDHeaderInterceptor == null) {
				LOG.warn("MotiveRetail Bug-Prevention: Anhängen des MotiveRetailManipulateMessageIDHeaderInterceptor zum manipulieren des falsch gesendeten RelatesTo Message-Header");
				motiveRetailManipulateMessageIDHeaderInterceptor = new MotiveRetailManipulateMessageIDHeaderInterceptor();
				// The same instance sits in both the in and out chains and is removed from both.
				client.getInInterceptors().add(motiveRetailManipulateMessageIDHeaderInterceptor);
				client.getOutInterceptors().add(motiveRetailManipulateMessageIDHeaderInterceptor);
			}
		} else {
			// Switching to PHASE2 removes the headers, detaches both interceptors and clears their
			// fields so they can be attached again later.
			removeMotiveRetailHTTPHeader();
			if (motiveReatilPrettyPrintingOutInterceptor != null) {
				LOG.info("Entferne den MotiveRetailPrettyPrintingOutInterceptor");
				client.getOutInterceptors().remove(motiveReatilPrettyPrintingOutInterceptor);
				motiveReatilPrettyPrintingOutInterceptor = null;
			}
			if (motiveRetailManipulateMessageIDHeaderInterceptor != null) {
				LOG.info("Entferne den MotiveRetailManipulateMessageIDHeaderInterceptor");
				client.getInInterceptors().remove(motiveRetailManipulateMessageIDHeaderInterceptor);
				client.getOutInterceptors().remove(motiveRetailManipulateMessageIDHeaderInterceptor);
				motiveRetailManipulateMessageIDHeaderInterceptor = null;
			}
		}
	}
	
	/**
	 * The scenario fields are cleared even without a client, so requestBearerToken and
	 * getSystemEnvironmentCode return to live behaviour at once.
	 */
	protected void disableTestSzenario() {
		this.evaluationType = null;
		this.evaluationTypeId = null;
		this.triggerId = null;
		if (client == null) {
			return;
		}
		removeMotiveRetailHTTPHeader();
		if (motiveReatilPrettyPrintingOutInterceptor != null) {
			LOG.info("Entferne den MotiveRetailPrettyPrintingOutInterceptor");
			client.getOutInterceptors().remove(motiveReatilPrettyPrintingOutInterceptor);
			motiveReatilPrettyPrintingOutInterceptor = null;
		}
		if (motiveRetailManipulateMessageIDHeaderInterceptor != null) {
			LOG.info("Entferne den MotiveRetailManipulateMessageIDHeaderInterceptor");
			client.getInInterceptors().remove(motiveRetailManipulateMessageIDHeaderInterceptor);
			client.getOutInterceptors().remove(motiveRetailManipulateMessageIDHeaderInterceptor);
			motiveRetailManipulateMessageIDHeaderInterceptor = null;
		}
	}
	
	/**
	 * Example: null or PHASE2 gives false; any other evaluation type gives true.
	 */
	protected boolean isMotiveRetailTest() {
		if (evaluationType == null || evaluationType == EvaluationType.PHASE2) {
			return false;
		}
		return true;
	}
	
	/**
	 * Every non-null type counts, so PHASE2 uses QA tokens and the Test environment code but no
	 * MotiveRetail headers.
	 */
	protected boolean isTestActivated() {
		return evaluationType != null;
	}
	
	private void setMotiveRetailHTTPHeader() {
		// Expects the map put under PROTOCOL_HEADERS by configureClientWithDefaults; without it
		// headers is null and put throws a NullPointerException.
		@SuppressWarnings("unchecked")
		Map<String, List<String>> headers = (Map<String, List<String>>)client.getRequestContext().get(Message.PROTOCOL_HEADERS);
		
		// Test-Flag setzen
		headers.put("x-motive-app-id", Arrays.asList("YOUR_MOTIVE_APP_ID"));
		// Values are wrapped unchanged, so a null id becomes a one-element list holding null.
		headers.put("x-motive-eval-type-id", Arrays.asList(evaluationTypeId));
		headers.put("x-motive-trigger-id", Arrays.asList(triggerId));	
	}
	
	private void removeMotiveRetailHTTPHeader() {
		// Depends on the same map as setMotiveRetailHTTPHeader; removing keys that are absent has
		// no effect.
		@SuppressWarnings("unchecked")
		Map<String, List<String>> headers = (Map<String, List<String>>)client.getRequestContext().get(Message.PROTOCOL_HEADERS);
		
		// Test-Flag entfernen
		headers.remove("x-motive-app-id");
		headers.remove("x-motive-eval-type-id");
		headers.remove("x-motive-trigger-id");
	}
	
	/**
	 * Non-null only while attached to client; the enable and disable methods use them to avoid
	 * double registration and to find the instances to remove.
	 */
	private MotiveRetailPrettyPrintingOutInterceptor motiveReatilPrettyPrintingOutInterceptor;
	private MotiveRetailManipulateMessageIDHeaderInterceptor motiveRetailManipulateMessageIDHeaderInterceptor;
	
	/**
	 * Registers a callback with the HTTP server engine for this port; the callback captures the
	 * arguments, so companyCode, processId, description and tags apply to every message logged for
	 * the port.
	 */
	protected void attachTraceHandler(final XFIInterface xfiInterface, Object port, final int companyCode, final Interface iface, int processId, String description, String ...tags) {
		fordService.getServerContext().getHttpServerEngine().setWSLoggingHandler(port, (evt) -> {
			String prefix = null;
			Metadata.Direction direction = null;
			// OUT maps to Request and Outgoing, IN to Response and Incoming, IN_FAULT to Fault and
			// Incoming; any other chain returns without writing anything.
			switch (evt.getChain()) {
			case OUT:
				prefix = "Request";
				direction = Metadata.Direction.Outgoing;
				break;
			case IN:
				prefix = "Response";
				direction = Metadata.Direction.Incoming;
				break;
			case IN_FAULT:
				prefix = "Fault";
				direction = Metadata.Direction.Incoming;
				break;
			default:
				return;
			}
			
			// Schreibe den Trace in die Datenbank
			DatabaseFileBuilder databaseFileBuilder = databaseFileServer.createDatabaseFileBuilder();
			MetadataBuilder metadataBuilder = databaseFileServer.createMetadataBuilder();
			// The trace is flagged as an error file when the event carries an exception.
			metadataBuilder.setDirection(direction).isTraceFile().setInterface(iface).setBrand(Brand.FORD).withDescription(description).setErrorFile(evt.isException());
			if (tags != null) for (String tag : tags) metadataBuilder.addTag(tag);
			// Process ids of zero or below are left unset.
			if (processId > 0) metadataBuilder.setProcessId(processId);
			// Example: an outgoing event gives the name soapRequest.xml, a fault gives
			// soapFault.xml.
			String virtualFileName = "soap" + prefix + ".xml";
			try {
				// The log text is stored as UTF-8 bytes and set to be deleted after the file
				// server's configured number of trace-keeping days.
				databaseFileBuilder
					.from(evt.getLog().getBytes("UTF-8")).setName(virtualFileName)
					.setCompanyCode(companyCode)
					.setMediaType("text/xml")
					.autoDeleteIn(Duration.ofDays(databaseFileServer.getTracefilesKeepDays()))
					.withMetadata(metadataBuilder.build())
					.build();
			} catch (DatabaseFileException | UnsupportedEncodingException e) {
				// These failures are only logged and not rethrown, so the test-mode file below is
				// still written.
				LOG.warn("Konnte keine Tracedaten in der Datenbank speichern", e);
			}
			
			// In test mode a trace is also written to the DMS temp directory, while events with an
			// exception are printed to standard error instead.
			if (isTestActivated()) {
				if (evt.isException()) {
					System.err.println("Transportfehler: " + evt.getException());
				} else {
					// Schreibe den Trace in das Tmp-Verzeichnis
					String debugFilename = Utils.createDebugFilename(xfiInterface.toString(), "" + processId, prefix) + ".xml";
					Path basePath = fordService.getServerContext().getDmsEngine().getBasePath();
					Path tmpPath = fordService.getServerContext().getDmsEngine().getTmpPath();
					Path traceFile = tmpPath.resolve(debugFilename);
					
					try {
						// The path is logged relative to the DMS base path.
						LOG.debug("Schreibe Datenstrom nach " + basePath.relativize(traceFile));
						Utils.writeStringToPath(traceFile, evt.getLog(),"UTF-8");
					} catch (IOException e) {
						LOG.error("Fehler beim Schreiben der Debug-Daten nach " + traceFile.toAbsolutePath().toString(), e);
					}
				}
			}
		});
	}
	
	/**
	 * Must run before enableTestSzenario can change the client, because it stores the client field
	 * and creates the header map the MotiveRetail header methods need.
	 */
	protected Client configureClientWithDefaults(Object processPort) {
		client = ClientProxy.getClient(processPort);
		
		// Hänge unseren OAuth2 BearerToken Out-Interceptor an!
		client.getOutInterceptors().add(new BearerTokenOutInterceptor(this));
		client.getInInterceptors().add(new RemovePayloadManifestHeaderInterceptor());
		
		// Hänge eine HTTPRequestContext Map an, um die Test Identifikation richtig setzen zu können
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		client.getRequestContext().put(Message.PROTOCOL_HEADERS, headers);
		
		// Applies a scenario recorded earlier by enableTestSzenario; here the interceptors are
		// added without checking their fields first.
		if (isMotiveRetailTest()) {
			setMotiveRetailHTTPHeader();
			
			// Umgehung des Authorization-Transformation-Bugs bei MotiveRetail
			LOG.warn("MotiveRetail Bug-Prevention: Anhängen des MotiveRetailPrettyPrintingOutInterceptor zur Vermeidung des Authorization-Transformation-Bugs bei MotiveRetail");
			motiveReatilPrettyPrintingOutInterceptor = new MotiveRetailPrettyPrintingOutInterceptor(3);
			client.getOutInterceptors().add(motiveReatilPrettyPrintingOutInterceptor);
			
			// Manipuliere den falsch gesendeten RelatesTo Message-Header
			LOG.warn("MotiveRetail Bug-Prevention: Anhängen des MotiveRetailManipulateMessageIDHeaderInterceptor zum manipulieren des falsch gesendeten RelatesTo Message-Header");
			motiveRetailManipulateMessageIDHeaderInterceptor = new MotiveRetailManipulateMessageIDHeaderInterceptor();
			client.getInInterceptors().add(motiveRetailManipulateMessageIDHeaderInterceptor);
			client.getOutInterceptors().add(motiveRetailManipulateMessageIDHeaderInterceptor);
		}
		
		// Requires the conduit to be an HTTPConduit, otherwise the cast throws a
		// ClassCastException.
		HTTPConduit http = (HTTPConduit) client.getConduit();

		HTTPClientPolicy httpClientPolicy = http.getClient();
		// An existing client policy is reused so its other settings stay; only the two timeouts
		// are overwritten.
		if (httpClientPolicy == null) {
			httpClientPolicy = new HTTPClientPolicy();
			http.setClient(httpClientPolicy);
		}
		// 300000 ms is five minutes, used for connecting, receiving and the synchronous wait
		// alike.
		int timeout = 300000;
		
		httpClientPolicy.setConnectionTimeout(timeout);
		httpClientPolicy.setReceiveTimeout(timeout);
		
		// The cast requires the client to be CXF's ClientImpl.
		ClientImpl clientImpl = (ClientImpl)client;
		clientImpl.setSynchronousTimeout(timeout);
		
		return client;
	}
}
