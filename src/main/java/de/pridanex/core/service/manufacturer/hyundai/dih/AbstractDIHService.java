/*
 * Shared groundwork for the DIH web service calls of the Hyundai package. A subclass is built with
 * the DIH context, from which this class takes the Hyundai service, the database engine and its
 * M015 file server. Before a call, checkBaseParameter resolves the company and the response file
 * from the servlet request and confirms DIH is enabled, while configurePort and
 * configureClientWithDefaults point the SOAP port at the DIH endpoint and set timeouts. Messages
 * are stored as trace files through attachTraceHandler, and web service failures are logged and
 * rethrown as DIHException by handleWebServiceException.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih;

import de.pridanex.core.db.DatabaseEngine;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.service.manufacturer.hyundai.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.hyundai.HyundaiEnvironment;
import de.pridanex.core.service.manufacturer.hyundai.HyundaiService;
import de.pridanex.core.statics.Environment;
import de.renvofen.commons.JSONUtils;
import de.lanvotix.generic.GenericException;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;
import de.bravania.shared.db.file.DatabaseFileBuilder;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.db.file.metadata.Metadata;
import de.bravania.shared.db.file.metadata.MetadataBuilder;

import jakarta.xml.soap.Detail;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Iterator;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.ext.logging.event.EventType;
import org.apache.cxf.ext.logging.event.LogEvent;
import org.apache.cxf.ext.logging.event.LogMessageFormatter;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDIHService {
	/**
	 * Bundles the checked inputs of one DIH request; companyNumber is copied from the
	 * configuration's Firma at construction, so the configuration must carry a non-null Firma.
	 */
	protected static class DIHBaseParameter {
		public final CompanyConfiguration companyConfiguration;
		public final int                  companyNumber;
		/**
		 * The response file path, either named by the caller or freshly created, in both cases
		 * inside the DMS temporary directory.
		 */
		public final Path                 responseFile;

		public DIHBaseParameter(CompanyConfiguration companyConfiguration, Path exportFile) {
			this.companyConfiguration = companyConfiguration;
			this.companyNumber = companyConfiguration.getFirma().getFirmenNr();
			this.responseFile = exportFile;
		}
	}

	private static final Logger LOG = LoggerFactory.getLogger(AbstractDIHService.class);

	protected DIHContext       dihContext        = null;
	protected HyundaiService   hyundaiService    = null;
	protected DatabaseFileServer databaseFileServer = null;
	protected DatabaseEngine   databaseEngine    = null;

	protected AbstractDIHService(DIHContext dihContext) {
		this.dihContext = dihContext;
		this.hyundaiService = dihContext.getService();
		this.databaseEngine = this.hyundaiService.getServerContext().getDatabaseEngine();
		// Trace files go to the database file area registered as M015, the same identifier the
		// Hyundai service is created with.
		this.databaseFileServer = this.databaseEngine.getFileServer("M015");
	}

	protected DIHBaseParameter checkBaseParameter(GenericServletParameter servletParameter) throws GenericException {
		JSONObject         parameter    = servletParameter.getRequestParameter();
		String             responseFileName = JSONUtils.getStringOrNull(parameter, "responseFile");
		int                companyCode      = JSONUtils.getIntOrDefault(parameter, "companyCode", 0);
		Path               responseFile     = null;
		CompanyConfiguration config;

		// A logged-in user's company replaces the companyCode of the request; the request value,
		// which defaults to 0 when absent, counts only without a session.
		if (servletParameter.getLoginSession() != null) {
			companyCode = servletParameter.getLoginSession().getMitarbeiter().getCompanyCode();
		}

		// Zero means no company was given, so the call is rejected before any file is resolved or
		// created.
		if (companyCode == 0) {
			throw new GenericException("Fehler bei der Überprüfung der Parameter: Die Firmennummer muss angegeben werden, wenn keine LoginSession existiert");
		}

		/*
		 * Temporäre Datei anlegen
		 */
		if (responseFileName != null) {
			Path tmpPath = this.hyundaiService.getServerContext().getDmsEngine().getTmpPath();
			Path basePath = tmpPath.toAbsolutePath().normalize();

			// resolve returns an absolute name unchanged and keeps '..' segments, so the
			// normalized result is compared with the normalized temporary directory: '../x.xml' or
			// '/etc/x.xml' ends up outside it and is rejected, while 'a/b.xml' passes.
			responseFile = tmpPath.resolve(responseFileName);
			if (!responseFile.toAbsolutePath().normalize().startsWith(basePath)) {
				throw new GenericException("Fehler bei der Überprüfung der Parameter: Die Antwortdatei muss im temporären Verzeichnis liegen");
			}
		} else {
			try {
				// Without a name, an empty file such as dih123.xml is created in the temporary
				// directory; an IOException is rethrown as GenericException.
				responseFile = Files.createTempFile(this.hyundaiService.getServerContext().getDmsEngine().getTmpPath(), "dih", ".xml");
			} catch (IOException e) {
				throw new GenericException("Fehler bei der Anlage der temporären Datei", e);
			}
		}

		config = this.hyundaiService.findCompanyConfiguration(companyCode);
		// A company missing from the configurations (null) is reported the same way as one with
		// DIH switched off.
		if (config == null || !config.isDihEnabled()) {
			throw new GenericException("DIH ist in Firma " + companyCode + " nicht aktiviert");
		}
		return new DIHBaseParameter(config, responseFile);
	}

	/**
	 * Konfiguriert den Client mit den passenden Standard-Timeouts.
	 *
	 * @param processPort Der Port des Services.
	 *
	 * @return Der konfigurierte Client
	 */
	protected Client configureClientWithDefaults(Object processPort) {
		Client        client          = this.hyundaiService.getServerContext().getHttpServerEngine().configureSOAPClient(processPort);
		// The conduit is cast to CXF's HTTP conduit; its client policy may be absent, so one is
		// created and attached first, otherwise the timeouts below would have no policy to go
		// into.
		HTTPConduit   http            = (HTTPConduit) client.getConduit();
		HTTPClientPolicy httpClientPolicy=http.getClient();

		if (httpClientPolicy == null) {
			httpClientPolicy = new HTTPClientPolicy();
			http.setClient(httpClientPolicy);
		}
		/*
		 * Timeouts
		 */
		httpClientPolicy.setConnectionTimeout(90000L); // 90 Sek.
		// Both values are milliseconds: 90000 ms gives 90 seconds to open the connection and 90
		// seconds to wait for the response.
		httpClientPolicy.setReceiveTimeout(90000L); // 90 Sek.

		return client;
	}

	/**
	 * Speichert die Tracedaten ohne Prozess-ID.
	 *
	 * @see #attachTraceHandler(LogEvent, Metadata.Direction, int, Interface, Brand, int, String, String...)
	 */
	protected void attachTraceHandler(LogEvent event, Metadata.Direction direction, int companyCode, Interface iface, Brand brand, String description, String... tags) {
		// A process id of 0 makes the full overload leave the process id off the metadata.
		this.attachTraceHandler(event, direction, companyCode, iface, brand, 0, description, tags);
	}

	/**
	 * Speichert die SOAP-Nachricht des Events als Tracedatei in der Datenbank.
	 */
	protected void attachTraceHandler(LogEvent event, Metadata.Direction direction, int companyCode, Interface iface, Brand brand, int processId, String description, String... tags) {
		String                   prefix = "";
		// Only an incoming fault event counts as an error; it changes both the file name prefix
		// and the error flag of the metadata.
		boolean                  isFault = event.getType() == EventType.FAULT_IN;
		DatabaseFileBuilder      databaseFileBuilder;
		MetadataBuilder          metadataBuilder;
		String                   virtualFileName;

		switch (direction) {
			case Outgoing:
				prefix    = "Request";
				direction = Metadata.Direction.Outgoing;
				break;
			case Incoming:
				prefix    = isFault ? "FaultResponse" : "Response";
				direction = Metadata.Direction.Incoming;
				break;
			default:
				// Any direction other than Outgoing or Incoming stores nothing.
				return;
		}

		databaseFileBuilder = this.databaseFileServer.createDatabaseFileBuilder();
		metadataBuilder     = this.databaseFileServer.createMetadataBuilder();
		metadataBuilder.setDirection(direction)
					   .setInterface(iface)
					   .setBrand(brand)
					   .isTraceFile()
					   .withDescription(description)
					   .setErrorFile(isFault);
		for (String tag : tags) {
			metadataBuilder.addTag(tag);
		}
		if (processId > 0) {
			metadataBuilder.setProcessId(processId);
		}
		// The name is one of soapRequest.txt, soapResponse.txt or soapFaultResponse.txt.
		virtualFileName = "soap" + prefix + ".txt";

		try {
			// The event is formatted with CXF's LogMessageFormatter and set to be deleted
			// automatically after the file server's configured number of trace days.
			databaseFileBuilder.from(LogMessageFormatter.format(event))
							   .setName(virtualFileName)
							   .setCompanyCode(companyCode)
							   .setMediaType("text/plain")
							   .autoDeleteIn(Duration.ofDays(this.databaseFileServer.getTracefilesKeepDays()))
							   .withMetadata(metadataBuilder.build())
							   .build();
		} catch (DatabaseFileException e) {
			// A failed store is only logged, so the web service call that produced the event
			// carries on.
			LOG.warn("Konnte keine Tracedaten in der Datenabk speichern", e);
		}
	}

	protected void configurePort(Object port) {
		BindingProvider bindingProvider = (BindingProvider) port;
		// Production is the default; the test environment switches to the QA endpoint, and a
		// hyundai.dih.url system property overrides either one.
		String          url             = HyundaiEnvironment.DIH_PRODUCTION_SERVICE_URL;

		if (Environment.IS_TEST_ENVIRONMENT) {
			url = HyundaiEnvironment.DIH_QA_SERVICE_URL;
			LOG.debug("Testumgebung: Setze Endpunkt auf " + url);
		}
		bindingProvider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, System.getProperty("hyundai.dih.url", url));
		// Tells CXF not to raise an IOException for HTTP error status codes, so a response body
		// such as a SOAP fault is still processed.
		bindingProvider.getRequestContext().put("org.apache.cxf.transport.no_io_exceptions", Boolean.TRUE);
	}

	protected void handleWebServiceException(Logger logger, String requestInterface, CompanyConfiguration companyConfiguration, WebServiceException e) throws DIHException {
		// The method always ends by throwing a DIHException that wraps the original exception; the
		// message built here goes only to the log.
		String message = "Fehler während des Sendevorgangs. Ausnahme '" + e.getLocalizedMessage() + "'";

		if (e instanceof SOAPFaultException) {
			SOAPFaultException soapFault = (SOAPFaultException) e;
			SOAPFault          fault     = soapFault.getFault();

			if (fault != null) {
				String faultDetails = "-";
				// Without a detail element the details read '-'; otherwise each child element gets
				// its own line, so two children give two lines each starting with a tab and a
				// dash.
				if (fault.hasDetail()) {
					faultDetails = "";
					Detail d = fault.getDetail();

					Iterator<?> iter = d.getChildElements();
					while (iter.hasNext()) {
						faultDetails += "\n\t- " + iter.next().toString();
					}
				}
				String faultInfos = "Fault-Code: " + fault.getFaultCode() + "\n" +
									"Fault-String: " + fault.getFaultString() + "\n" +
									"Fault-Details: " + faultDetails;

				message += "\n\nFault-Infos\n" + faultInfos;
			}
		}
		// The log line is prefixed with the request interface and the company number in the form
		// '[interface - Firma:number]'.
		LoggerUtils.error(logger, e, "[{0} - Firma:{1}] {2}", requestInterface, companyConfiguration.getFirma().getFirmenNr(), message);
		throw new DIHException(e);
	}
}
