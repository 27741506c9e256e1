/*
 * Exchanges dealer files with a remote file hub over HTTP for each company the parent service
 * knows. A cron job scheduled at minute 5 of every hour, or a generic servlet call, downloads the
 * enabled inbound file types into the company's transfer directory under "ford/dcdshub/in" and
 * uploads outbound files found under "ford/dcdshub/out". The workingThread marker and the shared
 * lock from LockContext keep transfers from overlapping: the marker is always taken first and the
 * lock second, and both are released in finally blocks. Downloads run through listFileId and
 * downloadFile, which stitch numbered chunks into a temp file before moving it into place, and
 * uploads run through uploadFile's reserve, send and commit calls. Each transferred file is also
 * archived by saveFileIntoDatabase, and per-company service settings hold a parts master request
 * marker, the last parts master creation time and a conflict-mail flag.
 */
package de.pridanex.core.service.manufacturer.ford.dcdshub;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import de.pridanex.api.cron.CronJobData;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.LockContext;
import de.pridanex.core.auth.BearerTokenException;
import de.pridanex.core.auth.ClientCredentialsBearerTokenRequestor;
import de.pridanex.core.auth.MicrosoftAzureBearerTokenRequestor;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.dms.DMSRuntimeException;
import de.pridanex.core.dms.WarrantyModule;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.dms.records.DatenaustauschverwaltungBCM;
import de.pridanex.core.generic.GenericServlet;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.httpserver.RequestWithTimeouts;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.service.AbstractDynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.pridanex.core.statics.Environment;
import de.pridanex.core.utils.DateUtils;
import de.pridanex.core.utils.Utils;
import de.renvofen.commons.FileUtils;
import de.renvofen.commons.JSONUtils;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.mail.NotificationType;
import de.lanvotix.globals.mail.SpecialRecipient;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.db.file.metadata.Metadata;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.fluent.Content;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpResponse;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.util.Timeout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sub-service of the parent service that holds the credentials, the endpoints and the transfer
 * marker, and that also answers generic servlet calls for manual parts master handling.
 */
public class DCDSHubContext extends AbstractDynamicSubService<FordService> implements GenericServlet {

	private static final Logger LOG = LoggerFactory.getLogger(DCDSHubContext.class);

	/**
	 * <p>
	 * Liest den kompletten Value des ersten Headers mit dem angeforderten Namen
	 * </p>
	 * 
	 * @param response   Die Antwort, in welcher gelesen werden soll
	 * @param headerName Der Name des gesuchten Headers
	 * @return Der gesamte Header-Inhalt als String; oder <code>null</code>, wenn der
	 *         Header nicht existiert
	 */
	private static String getHeaderValue(HttpResponse response, String headerName) {
		// Only the first header with that name is read, and repeated headers are ignored. Callers
		// treat null as "header absent" and skip the related check.
		Header header = response.getFirstHeader(headerName);
		if (header != null) {
			return header.getValue();
		}
		return null;
	}



	/**
	 * Both settings keys are built from the parts master's BCM code. The first stores the header
	 * creation time of the last merged parts master, which is read back when judging price-change
	 * files. The second is the request marker that markPMSTRDownload sets and that
	 * checkAndDownload clears once a parts master has been merged.
	 */
	private static final String PARAM_LAST_PMSTR_TS = DCDSHubInboundFile.PMSTR.getBCMCode() + ".last-generated-ts";
	private static final String PARAM_DOWNLOAD_PMSTR_MARKER = DCDSHubInboundFile.PMSTR.getBCMCode() + ".download";

	/**
	 * Handle returned when the job is scheduled. shutdown needs it to remove the job and then
	 * nulls it, so a second shutdown removes nothing.
	 */
	private CronJobData cronJobData;
	/**
	 * Separate token requestors for downloads and uploads, each created with its own API scope.
	 * listFileId and downloadFile use the download requestor, and uploadFile uses the upload
	 * requestor.
	 */
	private ClientCredentialsBearerTokenRequestor bearerTokenRequestorDownloads = null;
	private ClientCredentialsBearerTokenRequestor bearerTokenRequestorUploads = null;
	/**
	 * Base URLs for listing and downloading and for uploading. Each request appends its own path,
	 * such as /listFileId or /commitFile.
	 */
	private String serverURLInbound;
	private String serverURLOutbound;

	/**
	 * Merker zur Verhinderung von parallelen Downloads
	 */
	private Thread workingThread = null;

	public DCDSHubContext(FordService service) {
		super(service);

		// Credentials and endpoints are chosen once per instance from the environment flag. The
		// two system properties override the default URLs in either environment and are read only
		// here, so a changed value takes effect only for a new instance.
		if (Environment.IS_TEST_ENVIRONMENT) {
			/* Zugangsdaten für TEST-Umgebung */
			bearerTokenRequestorDownloads = new MicrosoftAzureBearerTokenRequestor(
					"<TENANT_ID>", "<TEST_DOWNLOAD_API_ID>/.default",
					"<TEST_CLIENT_ID>", "<TEST_CLIENT_SECRET>");
			bearerTokenRequestorUploads = new MicrosoftAzureBearerTokenRequestor(
					"<TENANT_ID>", "<TEST_UPLOAD_API_ID>/.default",
					"<TEST_CLIENT_ID>", "<TEST_CLIENT_SECRET>");

			/* Server-URL für TEST-Umgebung */
			serverURLInbound = System.getProperty("ford.dcdshub.download.url", "https://api.qa01e.eu.gcp.ford.com/dcdshuboutb/api/v1");
			serverURLOutbound = System.getProperty("ford.dcdshub.upload.url", "https://api.qa01e.eu.gcp.ford.com/dcdshubeu/api/v1");
		} else {
			/* Zugangsdaten für PROD-Umgebung */
			bearerTokenRequestorDownloads = new MicrosoftAzureBearerTokenRequestor(
					"<TENANT_ID>", "<PROD_DOWNLOAD_API_ID>/.default",
					"<PROD_CLIENT_ID>", "<PROD_CLIENT_SECRET>");
			bearerTokenRequestorUploads = new MicrosoftAzureBearerTokenRequestor(
					"<TENANT_ID>", "<PROD_UPLOAD_API_ID>/.default",
					"<PROD_CLIENT_ID>", "<PROD_CLIENT_SECRET>");

			/* Server-URL für PROD-Umgebung */
			serverURLInbound = System.getProperty("ford.dcdshub.download.url", "https://api.pd01e.eu.gcp.ford.com/dcdshub-eu-outb/api/v1");
			serverURLOutbound = System.getProperty("ford.dcdshub.upload.url", "https://api.pd01e.eu.gcp.ford.com/dcdshub-eu-inb/api/v1");
		}




		// The auto-activation block runs only while today is before a fixed cutoff. After the
		// cutoff the constructor only sets credentials and URLs.
		if (LocalDate.now().isBefore(/* bis März 2025 einschliesslich */ LocalDate.of(2025, 4, 1))) {

			/*
			 * In allen Firmen mit eingestellter Händlernummer wird der DCDSHub
			 * automatisch aktiviert
			 */
			Configuration config = service.getConfiguration();

			// For each company that has a dealer number and an enable flag that is unset (read as
			// false), the flag is written as true. Companies that are already enabled or that have
			// no dealer number are left unchanged.
			List<Firma> firmen = service.getServerContext().getDmsEngine().getFirmen();
			for (Firma f : firmen) {
				String dealerNumber = config.getString(f.getFirmenNr(), "company[{company}].dealer-number");
				Boolean dcdshubEnabled = config.getBoolean(f.getFirmenNr(), "company[{company}].dcdshub.enable",
						Boolean.FALSE);
				if (dealerNumber != null && dcdshubEnabled == false) {
					LOG.info(String.format(
							"[Firma: %d, DealerCode: %s] Automatische Aktivierung der DCDSHub-Schnittstelle",
							f.getFirmenNr(), dealerNumber.substring(3)));
					config.setBoolean(f.getFirmenNr(), "company[{company}].dcdshub.enable", Boolean.TRUE);
				}
			}
		}
	}

	@Override
	public String getSubServiceId() {
		// This identifier names the sub-service within the parent service.
		return "DCDSHub";
	}

	@Override
	public void start() throws ServiceException {
		// Der Cronjob wird immer gestartet, unabhängig davon ob der DCDSHub in einer Firma aktiviert ist
			try {
				// The expression uses Quartz's seconds-first form and fires at second 0 of minute
				// 5 of every hour. The job is registered even when no company is enabled, because
				// startTransfer checks each company's enable flag again on every run.
				this.cronJobData = service.getServerContext().getCronEngine().addQuarzCronJobFlex(DCDSHubJob.class,
						"0 5 * ? * *");
			} catch (SchedulerException e) {
				// A scheduling failure aborts start before the servlet receiver is registered.
				throw new ServiceException("Fehler beim Hinzufügen des CronJobs", e);
			}
		// Registers this object as the receiver for generic servlet calls under the same name that
		// shutdown removes.
		service.getServerContext().getGenericMessageReceiverContext().setGenericServerMessageReceiver("Ford::DCDSHub", this);

	}

	@Override
	public void shutdown() {
		try {
			if (this.cronJobData != null) {
				// The handle is nulled only after a successful removal. If removal throws, the
				// error is logged and the receiver is still removed below.
				service.getServerContext().getCronEngine().removeCronJob(this.cronJobData);
				cronJobData = null;
			}
		} catch (SchedulerException e) {
			LOG.error("Fehler während des Entfernens des CronJobs", e);
		}
		service.getServerContext().getGenericMessageReceiverContext().removeGenericServerMessageReceiver("Ford::DCDSHub");
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		// Checks every company: a change that turns the interface on needs a non-empty dealer
		// number in the same event, or that entry is marked as an error. Turning it off is
		// accepted.
		List<Firma> firmen = service.getServerContext().getDmsEngine().getFirmen();


		ConfigurationChangeEntry entry = null;
		for (Firma f : firmen) {
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].dcdshub.enable");
			if (entry.getNewValue().getBoolean()) {
				ConfigurationChangeEntry checkParam = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].dealer-number");
				if (checkParam.getNewValue().isNotEmpty()) {
					entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
				} else {
					entry.setTestResult(ConfigurationChangeEntry.Result.Error, "Der DCDSHub in Firma " + f.getFirmenNr() + " benötigt die Händlernummer");
				}
			} else {
				entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
			}
		}

		// A test run only records results. A real change calls applySettings, which only logs the
		// enabled companies.
		if (isTest == false) {
			applySettings();
		}

	}

	@Override
	public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter)
			throws GenericException {
		switch (method) {
		// Runs the same full transfer as the scheduled job. A rejection because another transfer
		// is active comes back to the caller as an IllegalStateException.
		case "startAllTransfer": {
			startAllTransfer();
			return GenericServletResponse.VOID;
		}
		// Both methods first check that the hub offers at least one parts master for the company.
		// markPMSTRDownload then only sets the marker so that the next scheduled run adds PMSTR,
		// while downloadPMSTR fetches it at once.
		case "markPMSTRDownload":
		case "downloadPMSTR": {
			int company = JSONUtils.getIntOrNull(parameter.getRequestParameter(), "company");
			// Zero and negative company numbers are rejected before the configuration lookup.
			if (company == 0 || company < 0) {
				throw new GenericException("Es wurde keine oder eine ungültige Firma angegeben");
			}
			// A number with no company configuration is rejected before any remote call.
			CompanyConfiguration companyConfiguration = service.getCompanyConfiguration(company);
			if (companyConfiguration == null) {
				throw new GenericException("Es wurde eine ungültige oder unbekannte Firma angegeben");
			}

			DownloadFile[] files;
			try {
				// If listFileId returns an empty list, the call stops here, so no marker and no
				// download is created for a parts master that is not on offer.
				files = listFileId(DCDSHubInboundFile.PMSTR, company, companyConfiguration.getDealerNumber());

				if (files.length == 0) {
					throw new GenericException("Es steht keine Parts Master Datei für den Download zur Verfügung");
				}

			} catch (DCDSHubException e) {
				throw new GenericException("Fehler bei der Abfrage der Downloads", e);
			}

			if ("markPMSTRDownload".equals(method)) {
				// The marker is written to the service settings, not to the DMS configuration, and
				// startTransfer reads it on each run.
				service.getSettings().setBoolean(company, PARAM_DOWNLOAD_PMSTR_MARKER, Boolean.TRUE);
			} else {
				try {
					LOG.info(String.format(
							"[Firma: %d, DealerCode: %s, File: %s] Starte den manuellen Download einer Parts Master. Bitte warten...",
							company, companyConfiguration.getDealerNumber(), DCDSHubInboundFile.PMSTR.getBCMCode()));
					// The manual download sets the transfer marker like startAllTransfer, so it is
					// refused while a scheduled transfer runs and never runs alongside one.
					synchronized (this) {
						// This rejection is thrown before the try block whose finally clears the
						// marker, so the running transfer keeps its marker.
						if (workingThread != null) {
							throw new GenericException("Es ist bereits ein Transfer aktiv. Der Download der Parts Master wird abgelehnt");
						}
						workingThread = Thread.currentThread();
					}
					// The shared lock is taken after the marker, in the same order that
					// startAllTransfer uses.
					Lock lock = LockContext.getSharedLock();
					lock.lock();
					try {
						// checkAndDownload keeps only the last listed parts master and clears the
						// request marker once one is merged.
						checkAndDownload(companyConfiguration, DCDSHubInboundFile.PMSTR);
					} finally {
						// The unlock and the marker reset run even when the download throws, so
						// later runs are not blocked.
						lock.unlock();
						synchronized (this) {
							workingThread = null;
						}
					}
				} catch (DCDSHubException e) {
					throw new GenericException("Fehler beim Download der Parts Master", e);
				}
			}
			return GenericServletResponse.VOID;

		}
		default:
			throw new GenericException("Unbekannte Methode: " + method);
		}
	}

	/**
	 * JobWorker
	 * <p>
	 * Startet die Verarbeitung für alle Firmen
	 */
	void jobWorker() {
		// Package-visible entry point that runs the same full transfer as the startAllTransfer
		// servlet method.
		startAllTransfer();
	}

	/**
	 * Startet alle Transfers. Ist bereits ein Transfer aktiv, wird der Aufruf
	 * abgelehnt.
	 * <p>
	 */
	private void startAllTransfer() {
		// ownsMarker and locked record what this call actually acquired, so the finally block
		// releases only those. A call rejected because another transfer runs must not clear that
		// transfer's marker or unlock a lock it never took.
		Lock lock = LockContext.getSharedLock();
		boolean ownsMarker = false;
		boolean locked = false;

		try {
			/*
			 * Globaler Merker, um mehrfache parallele Aufrufe zu verhindern
			 */
			synchronized (this) {
				if (workingThread != null) {
					LOG.warn("Aufruf von startAllTransfer wird abgebrochen weil bereits ein Download aktiv ist:\n"
							+ Utils.toStackTraceString(workingThread));
					// The DCDSHubException handler below does not catch IllegalStateException, so
					// the rejection reaches the caller. The finally block still runs, but both
					// flags are false.
					throw new IllegalStateException(
							"Transfer already in progress. Aboard. Active Thread: " + workingThread.getName());
				}
				// Set in the same synchronized block as the null check, so two threads can never
				// both see null and both start.
				workingThread = Thread.currentThread();
				ownsMarker = true;
			}
			/*
			 * Den gleichen Lock nutzen wie andere Jobs auch
			 */

			lock.lock();
			locked = true;

			// Companies are handled one after another. A DCDSHubException from one company ends
			// the loop, and the remaining companies wait for the next run.
			for (CompanyConfiguration companyConfiguration : service.getCompanyConfigurations()) {
				startTransfer(companyConfiguration);
			}
		} catch (DCDSHubException e) {
			LOG.error("Datentransfer abgebrochen", e);
		} finally {
			// The marker is cleared before the lock is released.
			if (ownsMarker) {
				synchronized (this) {
					// Der Merker MUSS gelöscht werden sobald der letzte Download vollständig
					// durchgelaufen ist!
					this.workingThread = null;
				}
			}
			if (locked) {
				lock.unlock();
			}
		}
	}

	/**
	 * Führt alle Transfers einer Firma aus
	 * 
	 * @param config Firmenkonfiguration
	 * @throws DCDSHubException
	 */
	private void startTransfer(CompanyConfiguration config) throws DCDSHubException {
		// Disabled companies are skipped without a log entry. An enabled company without a dealer
		// number throws, which ends the whole run in startAllTransfer.
		if (config.isDcdsHubEnabled() == false) {
			return;
		}

		if (!Utils.ensureNotEmpty(config.getDealerNumber())) {
			throw new DCDSHubException("Keine Dealer-Nummer für Firma " + config.getFirma() + " eingestellt");
		}

		// LinkedHashSet keeps insertion order and drops repeats. A requested PMSTR therefore
		// downloads first, and the types tied to one flag, such as FMAST and FFLUD, appear once
		// each.
		Set<DCDSHubInboundFile> downloadFiles = new LinkedHashSet<>();
		Set<DCDSHubOutboundFile> uploadFiles = new LinkedHashSet<>();

		DatenaustauschverwaltungBCM settingsBCM = null;
		// The DMS data-exchange settings for the company decide which optional file types are
		// fetched. Both DMS exception types map to the same DCDSHubException.
		try {
			settingsBCM = service.getServerContext().getDmsEngine().getDmsProxy()
					.getDatenaustauschverwaltungBCM(config.getFirma().getFirmenNr());
		} catch (DMSRuntimeException e) {
			throw new DCDSHubException("Fehler bei der Abfrage der Einstellungen aus dem DMS", e);
		} catch (CobolRuntimeException e) {
			throw new DCDSHubException("Fehler bei der Abfrage der Einstellungen aus dem DMS", e);
		}

		/*
		 * Wurde der Download der Parts Master per GenericServlet-Funktion markiert,
		 * dann wird diese unabhängig von den übrigen Einstellungen geladen
		 */
		if (service.getSettings().getBoolean(config.getFirma().getFirmenNr(), PARAM_DOWNLOAD_PMSTR_MARKER, false)) {
			// The marker is not cleared here. checkAndDownload clears it after merging a parts
			// master, so a request with no file on the hub stays pending for later runs.
			LOG.debug(String.format("[Firma: %d, DealerCode: %s] Laden der PMSTR per Marker gewünscht.",
					config.getFirma().getFirmenNr(), config.getDealerNumber()));
			downloadFiles.add(DCDSHubInboundFile.PMSTR);
		}

		// The complete-packages flag adds FMAST here and FFLUD further down.
		if (settingsBCM.dtaInKomplettpakete()) {
			downloadFiles.add(DCDSHubInboundFile.FMAST);
		}

		if (settingsBCM.dtaInArbeitswerte()) {
			downloadFiles.add(DCDSHubInboundFile.LMSTR);
		}

		// These five types are fetched for every enabled company, whatever the DMS settings say.
		downloadFiles.add(DCDSHubInboundFile.FCJLX);
		downloadFiles.add(DCDSHubInboundFile.LLEXC);
		downloadFiles.add(DCDSHubInboundFile.OTDMK);
		downloadFiles.add(DCDSHubInboundFile.PLEXC);
		downloadFiles.add(DCDSHubInboundFile.PMKTT);

		// Price-change files are requested only when the DMS enables them. checkAndDownload also
		// drops those older than the last parts master.
		if (settingsBCM.dtaInTeilepreismeldungen()) {
			downloadFiles.add(DCDSHubInboundFile.PAMND);
		}

		if (settingsBCM.dtaInKomplettpakete()) {
			downloadFiles.add(DCDSHubInboundFile.FFLUD);
		}

		if (settingsBCM.dtaInVistaOTD()) {
			downloadFiles.add(DCDSHubInboundFile.OTDU);
		}

		if (settingsBCM.dtaInVistaOTDWers()) {
			downloadFiles.add(DCDSHubInboundFile.OTDW);
		}

		// The vehicle invoice flag adds four file types at once.
		if (settingsBCM.dtaInFahrzeugrechnungen()) {
			downloadFiles.add(DCDSHubInboundFile.VBILL);
			downloadFiles.add(DCDSHubInboundFile.VCRDB);
			downloadFiles.add(DCDSHubInboundFile.VREG);
			downloadFiles.add(DCDSHubInboundFile.VCRE);
		}
		
		/*
		 * Modul FORD_OWS installiert? -> Dann PRCS herunterladen
		 */
		if (service.getServerContext().getDmsEngine().getDmsProxy().isWarrantyEnabled(config.getFirma().getFirmenNr(),
				WarrantyModule.FORD_OWS)) {
			// PRCS depends on the warranty module being enabled in the DMS for this company, not
			// on the data-exchange settings.
			downloadFiles.add(DCDSHubInboundFile.PRCS);
		}

		// Logs the BCM codes in the order they will be processed, joined with commas.
		LOG.debug(String.format("[Firma: %d, DealerCode: %s] Eingestellte Download-Dateien: %s",
				config.getFirma().getFirmenNr(), config.getDealerNumber(),
				downloadFiles.stream().map(p -> p.getBCMCode()).collect(Collectors.joining(", "))));

		// All downloads finish before any upload starts. An exception in one file type skips the
		// remaining types and all uploads for this company.
		for (DCDSHubInboundFile bcmCodeOutbound : downloadFiles) {
			checkAndDownload(config, bcmCodeOutbound);
		}

		// Only these two outbound types are checked for upload, for every enabled company.
		uploadFiles.add(DCDSHubOutboundFile.R1EA);
		uploadFiles.add(DCDSHubOutboundFile.R3EA);

		for (DCDSHubOutboundFile bcmCodeInbound : uploadFiles) {
			checkAndUpload(config, bcmCodeInbound);
		}

	}

	/**
	 * Prüft auf zum uploadende Dateien und führt dann den eigentlichen Upload
	 * aus
	 * 
	 * @param config Konfiguration der Firma
	 * @param file   DCDSHub-Kommando
	 * @throws DCDSHubException
	 */
	private void checkAndUpload(CompanyConfiguration config, DCDSHubOutboundFile file) throws DCDSHubException {
		// Looks for outbound files of the given type in the company's "out" directory, uploads
		// each with uploadFile, archives it and deletes it. A mergeable type has one fixed file
		// name, and a non-mergeable type is found by a timestamped name pattern.
		int companyCode = config.getFirma().getFirmenNr();
		LOG.debug(String.format("[Firma: %d, DealerCode: %s, File: %s] Prüfe auf neuen Upload", companyCode,
				config.getDealerNumber(), file.getBCMCode()));
		/*
		 * Erst mal den Pfad zur Übertragungsschnittstelle der Firma holen
		 */
		Path basePath = service.getServerContext().getDmsEngine().getTransferInterfacesPath(companyCode)
				.resolve("ford").resolve("dcdshub").resolve("out");
		/*
		 * Existiert bereits, aber kein Verzeichnis?
		 */
		if (Files.exists(basePath) && !Files.isDirectory(basePath)) {
			// A plain file at the directory path is an error. Otherwise the directory is created
			// on first use, so the method works for companies that have never written outbound
			// files.
			throw new DCDSHubException(String.format("Der Basispfad '%s' existiert bereits und ist kein Verzeichnis",
					basePath.toAbsolutePath().toString()));
		}
		/*
		 * Wenn der Pfad nicht existiert erzeugen wir ihn jetzt
		 */
		if (!Files.exists(basePath)) {
			try {
				// createDirectories also creates missing parent directories. The caught exception
				// is not chained into the thrown one.
				Files.createDirectories(basePath);
			} catch (IOException e) {
				throw new DCDSHubException(
						String.format("Der Basispfad '%s' konnte nicht erzeugt werden", basePath.toAbsolutePath().toString()));
			}
		}

		/*
		 * Mergebare Dateien gibt es nur einmal; sie werden vor dem Upload in eine
		 * ".pridanex"-Datei umbenannt. Nicht mergebare Dateien tragen einen
		 * Zeitstempel im Dateinamen und werden einzeln hochgeladen.
		 */
		if (file.isMergeable()) {
			// The rename to ".pridanex" marks the file as taken for upload. Until the upload
			// succeeds and the file is deleted, a leftover ".pridanex" file means an interrupted
			// attempt and is retried first.
			Path sourceFile = basePath.resolve(file.getFullFileName());
			// Three cases follow. A leftover working file is sent again as it is, and a newer
			// plain file, if any, stays for a later run. With neither file present there is
			// nothing to do. Otherwise the plain file is renamed to the working name first.
			Path sourcePridaNexFile = basePath.resolve(file.getFullFileName() + ".pridanex");
			
			
			if (Files.exists(sourcePridaNexFile)) {
				/*
				 * Eine bereits existierende DMS-Server-Datei stammt aus einem abgebrochenen
				 * Upload und wird erneut hochgeladen
				 */
				LOG.warn(String.format(
						"[Firma: %d, DealerCode: %s, File: %s] Lokale Datei '%s' existiert noch und weist auf einen abgebrochenen Uploadversucht hin. Neuversuch...",
						companyCode, config.getDealerNumber(), file.getBCMCode(), sourcePridaNexFile.getFileName()));
			} else if (!Files.exists(sourceFile)) {
				/*
				 * Keine Datei zum Upload vorhanden
				 */
				return;
			} else {
				/*
				 * Ansonsten die Datei verschieben
				 */
				LOG.info(String.format("[Firma: %d, DealerCode: %s, File: %s] Upload der Datei '%s'", companyCode,
						config.getDealerNumber(), file.getBCMCode(), sourceFile.getFileName()));
				try {
					// Once renamed, the plain name is free, so new content written by the DMS
					// under that name is not mixed into this upload.
					Files.move(sourceFile, sourcePridaNexFile);
				} catch (IOException e) {
					throw new DCDSHubException(
							String.format("[Firma: %d, DealerCode: %s, File: %s] Datei '%s' konnte nicht nach '%s' umbenannt werden",
									companyCode, config.getDealerNumber(), file.getBCMCode(),
									sourceFile.toAbsolutePath().toString(), sourcePridaNexFile.toAbsolutePath().toString()),
							e);
				}
			}
			/*
			 * Ab hier wird nur noch mit sourcePridaNexFile gearbeitet
			 */
			try {
				// sourceFile appears only in the log message, and the bytes come from the working
				// file. uploadFile returns the generated reference, which becomes the database
				// entry's reference.
				String fileReference = uploadFile(sourcePridaNexFile, file, config.getDealerNumber());
				LOG.info(String.format(
						"[Firma: %d, DealerCode: %s, File: %s] Upload der Datei '%s' erfolgreich. Datei-Referenz: %s",
						companyCode, config.getDealerNumber(), file.getBCMCode(), sourceFile.getFileName(), fileReference));
				// saveFileIntoDatabase logs its own failures instead of throwing, so a failed
				// archive does not block the delete below.
				saveFileIntoDatabase(file, companyCode, config.getDealerNumber(), sourcePridaNexFile, fileReference);
			} catch (IOException e) {
				// An upload failure leaves the working file in place, and the next run retries it
				// through the leftover branch.
				throw new DCDSHubException(String.format(
						"[Firma: %d, DealerCode: %s, File: %s] Datei '%s' konnte nicht erfolgreich hochgeladen werden",
						companyCode, config.getDealerNumber(), file.getBCMCode(), sourcePridaNexFile.toAbsolutePath().toString()),
						e);
			}
			/*
			 * Und da war's: Die verwaltete Datei wird geloescht.
			 */
			try {
				// The file is deleted only after the upload and the database save. A failure
				// before this point leaves the ".pridanex" file in place for the next run.
				Files.delete(sourcePridaNexFile);
			} catch (IOException e) {
				// If deleting the working file fails after a successful upload, the next run finds
				// it and uploads it again.
				throw new DCDSHubException(String.format(
						"[Firma: %d, DealerCode: %s, File: %s] Datei '%s' konnte nach erfolgreichem Upload nicht gelöscht werden",
						companyCode, config.getDealerNumber(), file.getBCMCode(), sourcePridaNexFile.toAbsolutePath().toString()),
						e);
			}
		} else {
			/*
			 * Nicht mergebare Dateien werden anhand ihres Dateinamens mit Zeitstempel
			 * ermittelt und einzeln hochgeladen
			 */
			List<Path> files = null;
			// Die zu matchende Regex
			Pattern fileNamePattern = Pattern.compile("(?i)%s_(?<ts>\\d{14})\\.%s".formatted(file.getFileName(),
					file.getFileFormat().getFileNameExtension()));
			/*
			 * Jetzt holen wir alle Dateien auf welche gematched wurden
			 */
			try (Stream<Path> listing = Files.list(basePath)) {
				// Only names of the form <fileName>_<14 digits>.<extension> match, compared
				// case-insensitively. Other files in the directory are ignored.
				files = listing.filter(p -> {
					Matcher m = fileNamePattern.matcher(p.getFileName().toString());
					return m.matches();
				}).sorted((p1, p2) -> {
					// All matches share the same prefix and suffix, so sorting the lower-cased
					// names orders them by the yyyyMMddHHmmss stamp, oldest first, and files are
					// uploaded in the order they were created.
					return p1.getFileName().toString().toLowerCase().compareTo(p2.getFileName().toString().toLowerCase());
				}).toList();
			} catch (IOException e) {
				throw new DCDSHubException(String.format(
						"[Firma: %d, DealerCode: %s, File: %s] Es konnte kein Verzeichnis-Listing erstellt werden um zu ermitteln welche Dateien übertragen werden sollen",
						companyCode, config.getDealerNumber(), file.getBCMCode()),
						e);

			}

			/*
			 * Und falls Dateien vorhanden sind, starten wir nun den Upload
			 */
			for (Path transmitFile : files) {

				/*
				 * Zeitstempel aus dem Dateinamen ermitteln
				 */
				LocalDateTime fileTs = null;
				try {
					// The name is matched again to read the ts group. The filter above ensures
					// that it matches.
					Matcher m = fileNamePattern.matcher(transmitFile.getFileName().toString());
					if (!m.matches()) {
						throw new DCDSHubException(String.format(
								"[Firma: %d, DealerCode: %s, File: %s] Datei '%s' konnte nicht gematched werden, was eigentlich gar nicht passieren dürfte...",
								companyCode, config.getDealerNumber(), file.getBCMCode(), transmitFile.toAbsolutePath().toString()));
					}

					// Fourteen digits can still form an invalid date or time, such as month 13.
					// Parsing then fails, and the file is deleted and skipped instead of stopping
					// the loop.
					fileTs = LocalDateTime.parse(m.group("ts"), DateUtils.dateTimeFormatter_yyyyMMddHHmmss);
				} catch (DateTimeParseException e) {
					LOG.error(String.format(
							"[Firma: %d, DealerCode: %s, File: %s] Datei '%s' hat keinen gültigen Zeitstempel und wird verworfen",
							companyCode, config.getDealerNumber(), file.getBCMCode(), transmitFile.toAbsolutePath().toString()), e);
					try {
						Files.delete(transmitFile);
						// The continue is reached only after a successful delete. A failed delete
						// ends the whole upload for this type.
						continue;
					} catch (IOException e1) {
						throw new DCDSHubException(String.format(
								"[Firma: %d, DealerCode: %s, File: %s] Datei '%s' konnte nicht gelöscht werden",
								companyCode, config.getDealerNumber(), file.getBCMCode(), transmitFile.toAbsolutePath().toString()),
								e);
					}
				}

				try {
					// Each file is uploaded, archived and deleted before the next one. A failure
					// throws and leaves this file and all later ones for the next run, while
					// earlier ones are already gone.
					String fileReference = uploadFile(transmitFile, file, config.getDealerNumber());
					LOG.info(String.format(
							"[Firma: %d, DealerCode: %s, File: %s] Upload der Datei '%s' (Datum: %s) erfolgreich. Datei-Referenz: %s",
							companyCode, config.getDealerNumber(), file.getBCMCode(),
							(file.getFileName() + "." + file.getFileFormat().getFileNameExtension()),
							fileTs.format(DateUtils.dateTimeFormatter_DefaultFullDateWithShortTime), fileReference));
					// The archived file keeps the timestamped path, but saveFileIntoDatabase
					// stores it under the BCM-based name.
					saveFileIntoDatabase(file, companyCode, config.getDealerNumber(), transmitFile, fileReference);
				} catch (IOException e) {
					throw new DCDSHubException(String.format(
							"[Firma: %d, DealerCode: %s, File: %s] Datei '%s' konnte nicht erfolgreich hochgeladen werden",
							companyCode, config.getDealerNumber(), file.getBCMCode(), transmitFile.toAbsolutePath().toString()),
							e);
				}
				/*
				 * Und da war's: Die verwaltete Datei wird geloescht.
				 */
				try {
					Files.delete(transmitFile);
				} catch (IOException e) {
					// A file that cannot be deleted after its upload stays in the directory and is
					// uploaded again on the next run.
					throw new DCDSHubException(String.format(
							"[Firma: %d, DealerCode: %s, File: %s] Datei '%s' konnte nach erfolgreichem Upload nicht gelöscht werden",
							companyCode, config.getDealerNumber(), file.getBCMCode(), transmitFile.toAbsolutePath().toString()),
							e);
				}
			}
		}

	}

	/**
	 * Prüft auf neue Downloads und stellt die geladenen Dateien zur Verfügung
	 * 
	 * @param config Konfiguration der Firma
	 * @param file   DCDSHub-Datei
	 * @throws DCDSHubException
	 */
	private void checkAndDownload(CompanyConfiguration config, DCDSHubInboundFile file) throws DCDSHubException {
		// Lists the hub's offers for one inbound type and places them in the company's "in"
		// directory. Non-mergeable types become separate files in a subdirectory. Mergeable types
		// are collected in a ".pridanex" working file, which is renamed to the plain name at the
		// end.
		int companyCode = config.getFirma().getFirmenNr();
		LOG.debug(String.format("[Firma: %d, DealerCode: %s, File: %s] Prüfe auf neue Downloads", companyCode,
				config.getDealerNumber(), file.getBCMCode()));
		/*
		 * Erst mal den Pfad zur Übertragungsschnittstelle der Firma holen
		 */
		Path basePath = service.getServerContext().getDmsEngine().getTransferInterfacesPath(companyCode)
				.resolve("ford").resolve("dcdshub").resolve("in");
		/*
		 * Existiert bereits, aber kein Verzeichnis?
		 */
		if (Files.exists(basePath) && !Files.isDirectory(basePath)) {
			// Same directory rule as for uploads: a plain file at the path is an error, and a
			// missing directory is created.
			throw new DCDSHubException(String.format("Der Basispfad '%s' existiert bereits und ist kein Verzeichnis",
					basePath.toAbsolutePath().toString()));
		}
		/*
		 * Wenn der Pfad nicht existiert erzeugen wir ihn jetzt
		 */
		if (!Files.exists(basePath)) {
			try {
				Files.createDirectories(basePath);
			} catch (IOException e) {
				throw new DCDSHubException(
						String.format("Der Basispfad '%s' konnte nicht erzeugt werden", basePath.toAbsolutePath().toString()));
			}
		}

		// The hub's list order is kept. For the parts master, the last element is taken as the one
		// to load.
		DownloadFile[] downloadFiles = listFileId(file, companyCode, config.getDealerNumber());

		/*
		 * Von der Parts Master wird immer nur die letzte Datei geladen
		 */
		if (file == DCDSHubInboundFile.PMSTR) {
			if (downloadFiles.length > 1) {
				LOG.debug(String.format(
						"[Firma: %d, DealerCode: %s, File: %s] Es soll eine \"Parts Master\" geladen werde. Ford stellt mehrere Dateien dafür zur Verfügung. Es wird nur die letzte Datei geladen",
						companyCode, config.getDealerNumber(), file.getBCMCode()));
				// With several parts masters listed, the array is replaced by a one-element array
				// that holds the last entry, so three listed files lead to one download.
				downloadFiles = new DownloadFile[] { downloadFiles[downloadFiles.length - 1] };
			}
			if (downloadFiles.length == 0) {
				// A missing parts master only logs a warning. The method then returns at the
				// common empty check, and any request marker stays set.
				LOG.warn(String.format(
						"[Firma: %d, DealerCode: %s, File: %s] Es soll eine \"Parts Master\" geladen werde, Ford stellt jedoch keine solche Datei zur Verfügung. Bitte an DCDSHBSP@ford.com wenden, mit der Bitte um zur Verfügung stellung einer solchen Datei!",
						companyCode, config.getDealerNumber(), file.getBCMCode()));
			}
		}

		if (downloadFiles.length == 0) {
			return;
		}

		/*
		 * Nicht mergebare Dateien werden direkt in ein Unterverzeichnis geladen
		 */
		if (!file.isMergeable()) {
			// Non-mergeable files are downloaded straight to their final path, with no working
			// file and no temp copy.
			for (int i = 0; i < downloadFiles.length; i++) {
				DownloadFile downloadableFile = downloadFiles[i];
				// Each non-mergeable file is downloaded into a subdirectory named after its BCM
				// code, under a full file name with its own time stamp.
				Path targetPath = basePath.resolve(file.getBCMCode());
				try {
					Files.createDirectories(targetPath);
				} catch (IOException e) {
					throw new DCDSHubException("Konnte den Pfad " + targetPath.toAbsolutePath() + " nicht erstellen", e);
				}
				Path targetFile = targetPath.resolve(file.getFullFileName());
				// delete stays true until the file is accepted, so the finally block removes a
				// partial or rejected file. The chunk-count continue below leaves delete true, so
				// an incomplete file is dropped.
				boolean delete = true;
				try {
					LOG.debug(String.format("[Firma: %d, DealerCode: %s, File: %s] Download der Datei (messageId) '%s'",
							companyCode, config.getDealerNumber(), file.getBCMCode(), downloadableFile.getMessageId()));
					// downloadFile replaces an existing file at the target path, so a same-named
					// earlier file in the subdirectory is overwritten.
					downloadFile(companyCode, config.getDealerNumber(), downloadableFile, targetFile, file);

					// The expected chunk count is compared with the number of chunk names listed.
					// For example, 3 expected but 2 listed means a chunk is no longer offered, and
					// the file is discarded even though the download succeeded.
					if (downloadableFile.getChunkCount() != downloadableFile.getChunkNames().length) {
						LOG.error(String.format(
								"[Firma: %d, DealerCode: %s, File: %s] Für Datei '%s' standen nicht mehr alle Chunks zur Verfügung (IST: %d, SOLL: %d). Datei wird verworfen",
								companyCode, config.getDealerNumber(), file.getBCMCode(), downloadableFile.getMessageId(),
								downloadableFile.getChunkNames().length, downloadableFile.getChunkCount()));
						continue;
					}

					/*
					 * Bei OTDW wird die OrbitNo in den Dateinamen geschrieben
					 */
					if (file == DCDSHubInboundFile.OTDW) {
						try {
							// The JSON path reads the orbit number of the first order. Any
							// failure, such as a missing field or a failed rename, is only logged,
							// and the file keeps its name.
							DocumentContext documentContext = JsonPath.parse(targetFile.toFile());
							String orbitNo = documentContext.read("$.orders[0].orderInformation.orbitNo");
							// For example, a base name X with orbit number 123 and extension json
							// becomes X_OrbitNo[123].json in the same directory.
							Path renameFile = targetFile.getParent()
									.resolve("%s_OrbitNo[%s].%s".formatted(FileUtils.getFilenameWithoutExtension(targetFile),
											orbitNo, file.getFileFormat().getFileNameExtension()));
							Files.move(targetFile, renameFile);
							targetFile = renameFile;
						} catch (Exception e) {
							LOG.warn("Konnte die OTDW Datei nicht umbenennen um die OrbitNo in den Dateinamen zu schreiben",
									e);
						}
					}

					// delete is cleared before archiving, so an exception from here on can no
					// longer remove the accepted file.
					delete = false;
					saveFileIntoDatabase(file, companyCode, config.getDealerNumber(), targetFile,
							downloadableFile.getMessageId());
					LOG.info(String.format("[Firma: %d, DealerCode: %s, File: %s] Neue Datei zur Verfügung gestellt",
							companyCode, config.getDealerNumber(), file.getBCMCode()));
				} catch (Exception e) {
					// Any failure, including I/O from downloadFile, is wrapped and thrown, which
					// skips the remaining files of this type.
					throw new DCDSHubException(String.format(
							"[Firma: %d, DealerCode: %s, File: %s] Datei '%s' konnte nicht vollständig herunter geladen werden!",
							companyCode, config.getDealerNumber(), file.getBCMCode(), downloadableFile.getMessageId()), e);
				} finally {
					if (delete && targetFile != null && Files.exists(targetFile)) {
						try {
							Files.delete(targetFile);
						} catch (IOException e) {
							LOG.error(String.format(
									"[Firma: %d, DealerCode: %s, File: %s] Datei '%s' soll verworfen werden, konnte jedoch nicht gelöscht werden",
									companyCode, config.getDealerNumber(), file.getBCMCode(),
									targetFile.toAbsolutePath().toString()), e);
						}
					}
				}
			}
			return;
		}

		/*
		 * Mergebare Dateien werden in einer ".pridanex"-Datei gesammelt und erst
		 * am Ende unter dem eigentlichen Namen zur Verfügung gestellt
		 */
		Path targetFile = basePath.resolve(file.getFullFileName());
		// Mergeable downloads collect into the ".pridanex" file. The plain name appears only at
		// the end, so a consumer never sees a half-merged file.
		Path targetPridaNexFile = basePath.resolve(file.getFullFileName() + ".pridanex");
		// The settings key is built from the full file name. It records that a conflict mail was
		// already sent, so the hourly runs send one mail per conflict.
		String conflictMailParam = file.getFullFileName() + ".conflict-mail";
		boolean conflictMarker = service.getSettings().getBoolean(companyCode, conflictMailParam, false);

		// When both the working file and the plain file exist, the merge cannot go on without
		// overwriting one of them. Processing of this type stops until one of them is gone.
		if (Files.exists(targetPridaNexFile) && Files.exists(targetFile)) {
			LOG.error(String.format("[Firma: %d, DealerCode: %s, File: %s] Sowohl '%s', als auch '%s' existieren! Abbruch",
					companyCode, config.getDealerNumber(), file.getBCMCode(),
					targetPridaNexFile.toAbsolutePath().toString(), targetFile.toAbsolutePath().toString()));
			/*
			 * Die Mail wird nur einmal pro Konflikt versendet
			 */
			if (!conflictMarker) {
				// The error mail goes to the vendor recipient only when no earlier mail for this
				// conflict was recorded.
				service.getServerContext().getMailEngine().sendNotification(NotificationType.Error,
						SpecialRecipient.VENDOR, "Ford::DCDSHub",
						String.format("Dateikonflikt (%s) festgestellt", file.getBCMCode()),
						String.format(
								"Sowohl die Datei '%s', als auch die Datei '%s' existieren!!\n\nDies ist ein äußerst ungewöhnlicher Zustand und der Vorgang wird daher ohne einen weiteren Download abgebrochen!\nDas System wird sich von selbst heilen, sobald die Datei '%s' verarbeitet, oder Datei '%s' gelöscht wurde\n\nAchtung: Es wird per Mail keine weitere Information mehr dazu geben!\nEs wird nochmal eine Mail versendet, sobald sich das Problem gelöst hat",
								targetPridaNexFile.toAbsolutePath().toString(), targetFile.toAbsolutePath().toString(),
								targetFile.toAbsolutePath().toString(), targetPridaNexFile.toAbsolutePath().toString()));
				// The flag is set after the mail, so a failed send would be tried again on the
				// next run.
				service.getSettings().setBoolean(companyCode, conflictMailParam, Boolean.TRUE);
			}
			return;
		}

		// Reaching this point with the flag set means the conflict is gone. The flag is deleted
		// and a resolution mail is sent once.
		if (conflictMarker) {
			service.getSettings().delete(companyCode, conflictMailParam);
			LOG.info(String.format("[Firma: %d, DealerCode: %s, File: %s] Konflikt-Marker wurde zurückgesetzt",
					companyCode, config.getDealerNumber(), file.getBCMCode()));
			service.getServerContext().getMailEngine().sendNotification(NotificationType.Information,
					SpecialRecipient.VENDOR, "Ford::DCDSHub",
					String.format("Dateikonflikt (%s) wurde aufgelöst", file.getBCMCode()),
					String.format(
							"Die Datei '%s' wurde verarbeitet und/oder die Datei '%s' wurde gelöscht\n\nDas System arbeitet jetzt wieder normal",
							targetFile.toAbsolutePath().toString(), targetPridaNexFile.toAbsolutePath().toString()));
		}

		// A plain file not yet consumed is moved back to the working name, so new downloads are
		// appended to its content, or replace it for master formats, instead of overwriting it
		// silently.
		if (Files.exists(targetFile)) {
			try {
				Files.move(targetFile, targetPridaNexFile);
			} catch (IOException e) {
				throw new DCDSHubException(
						String.format("[Firma: %d, DealerCode: %s, File: %s] Datei '%s' konnte nicht nach '%s' umbenannt werden",
								companyCode, config.getDealerNumber(), file.getBCMCode(),
								targetFile.toAbsolutePath().toString(), targetPridaNexFile.toAbsolutePath().toString()),
						e);
			}
		}

		// tmpFile is created in the DMS temp path for each download. keep tells the inner finally
		// whether to delete it after a failed or rejected download.
		Path tmpFile = null;
		for (int i = 0; i < downloadFiles.length; i++) {
			DownloadFile downloadableFile = downloadFiles[i];
			boolean keep;
			try {
				tmpFile = Files.createTempFile(service.getServerContext().getDmsEngine().getTmpPath(),
						file.getFullFileName(), null);
				keep = false;
			} catch (IOException e) {
				throw new DCDSHubException(String.format(
						"[Firma: %d, DealerCode: %s, File: %s] Es konnte keine temporäre Datei für einen anstehenden Download erzeugt werden",
						companyCode, config.getDealerNumber(), file.getBCMCode()), e);
			}

			try {
				LOG.debug(String.format("[Firma: %d, DealerCode: %s, File: %s] Download der Datei (messageId) '%s'",
						companyCode, config.getDealerNumber(), file.getBCMCode(), downloadableFile.getMessageId()));
				downloadFile(companyCode, config.getDealerNumber(), downloadableFile, tmpFile, file);

				// A chunk-count mismatch skips this download. keep stays false, so the temp file
				// is deleted and nothing is merged.
				if (downloadableFile.getChunkCount() != downloadableFile.getChunkNames().length) {
					LOG.error(String.format(
							"[Firma: %d, DealerCode: %s, File: %s] Für Datei '%s' standen nicht mehr alle Chunks zur Verfügung (IST: %d, SOLL: %d). Datei wird verworfen",
							companyCode, config.getDealerNumber(), file.getBCMCode(), downloadableFile.getMessageId(),
							downloadableFile.getChunkNames().length, downloadableFile.getChunkCount()));
					continue;
				}
				// keep is set only after a complete download, and from there on the outer finally
				// below owns the temp file's deletion.
				keep = true;
			} catch (Exception e) {
				throw new DCDSHubException(String.format(
						"[Firma: %d, DealerCode: %s, File: %s] Datei '%s' konnte nicht vollständig herunter geladen werden!",
						companyCode, config.getDealerNumber(), file.getBCMCode(), downloadableFile.getMessageId()), e);
			} finally {
				if (!keep) {
					try {
						Files.delete(tmpFile);
					} catch (IOException e) {
						LOG.warn(String.format(
								"[Firma: %d, DealerCode: %s, File: %s] Temporäre Datei '%s' soll verworfen werden, konnte jedoch nicht gelöscht werden",
								companyCode, config.getDealerNumber(), file.getBCMCode(),
								tmpFile.toAbsolutePath().toString()), e);
					}
				}
			}

			// Archiving happens before the header checks, so a price-change file that is later
			// discarded as outdated is still stored in the database.
			saveFileIntoDatabase(file, companyCode, config.getDealerNumber(), tmpFile, downloadableFile.getMessageId());

			try {
				InhouseHeader header = null;
				// Only inhouse formats have a header with a creation time. Other formats leave
				// header null and get the plain log line.
				if (file.getFileFormat() == FileFormat.INHOUSE || file.getFileFormat() == FileFormat.INHOUSE_MASTER) {
					header = InhouseHeader.parseFileHeader(tmpFile, file);
					if (file == DCDSHubInboundFile.PMSTR) {
						// A parts master stores its header creation time for the company. A later
						// PAMND whose header time is before this value is skipped.
						service.getSettings().setDate(companyCode, PARAM_LAST_PMSTR_TS,
								DateUtils.asDate(header.getErstellung()));
					} else if (file == DCDSHubInboundFile.PAMND) {
						/*
						 * Teilepreismeldungen, die älter als die letzte Parts Master sind, werden
						 * verworfen
						 */
						LocalDateTime lastMaster = DateUtils.asLocalDateTime(
								service.getSettings().getDate(companyCode, PARAM_LAST_PMSTR_TS, new Date(0L)));
						// Without a stored parts master time, the default Date(0) is the epoch, so
						// every PAMND passes. A PAMND created at exactly the stored time is kept,
						// because isAfter is false for equal values.
						if (lastMaster.isAfter(header.getErstellung())) {
							LOG.warn(String.format(
									"[Firma: %d, DealerCode: %s, File: %s] Datei '%s' wird verworfen, da das Generierungsdatum der letzten geladenen Parts Master neuer ist -> Letzte Parts-Master: %s, diese Datei: %s",
									companyCode, config.getDealerNumber(), file.getBCMCode(),
									downloadableFile.getMessageId(),
									DateUtils.dateTimeFormatter_DefaultFullDateWithShortTime.format(lastMaster),
									DateUtils.dateTimeFormatter_DefaultFullDateWithShortTime.format(header.getErstellung())));
							// This continue inside the try still runs the finally block, which
							// deletes the temp file.
							continue;
						}
					}
				}

				if (file.getFileFormat() == FileFormat.INHOUSE_MASTER) {
					// Master files replace the working file, so only the newest one remains. Other
					// formats start the working file with the first download and append each later
					// one.
					Files.copy(tmpFile, targetPridaNexFile, StandardCopyOption.REPLACE_EXISTING);
				} else if (!Files.exists(targetPridaNexFile)) {
					Files.copy(tmpFile, targetPridaNexFile);
				} else {
					// Appending concatenates the raw content in download order. The working file
					// becomes visible under its plain name only after the loop.
					FileUtils.appendFile(tmpFile, targetPridaNexFile);
				}

				if (header != null) {
					LOG.info(String.format(
							"[Firma: %d, DealerCode: %s, File: %s] Neue Datei zur Verfügung gestellt. Erstellungsatum laut Header: %s Uhr",
							companyCode, config.getDealerNumber(), file.getBCMCode(),
							header.getErstellung().format(DateUtils.dateTimeFormatter_DefaultFullDateWithShortTime)));
				} else {
					LOG.info(String.format("[Firma: %d, DealerCode: %s, File: %s] Neue Datei zur Verfügung gestellt",
							companyCode, config.getDealerNumber(), file.getBCMCode()));
				}

				if (file == DCDSHubInboundFile.PMSTR) {
					// The parts master request marker is cleared only after a parts master was
					// merged, so a failed or skipped one leaves the request pending.
					service.getSettings().delete(config.getFirma().getFirmenNr(), PARAM_DOWNLOAD_PMSTR_MARKER);
				}
			} catch (IOException e) {
				throw new DCDSHubException(String.format(
						"[Firma: %d, DealerCode: %s, File: %s] Datei '%s' konnte nicht vollständig herunter geladen werden!",
						companyCode, config.getDealerNumber(), file.getBCMCode(), downloadableFile.getMessageId()), e);
			} finally {
				try {
					// The temp file is removed after every attempt that reached the merge step,
					// successful or not.
					Files.delete(tmpFile);
				} catch (IOException e) {
					LOG.warn(String.format(
							"[Firma: %d, DealerCode: %s, File: %s] Temporäre Datei '%s' konnte nicht gelöscht werden",
							companyCode, config.getDealerNumber(), file.getBCMCode(),
							tmpFile.toAbsolutePath().toString()), e);
				}
			}
		}

		/*
		 * Gesammelte Datei unter dem eigentlichen Namen zur Verfügung stellen
		 */
		if (Files.exists(targetPridaNexFile)) {
			try {
				// The working file gets its plain name only after every download of this run has
				// been handled. Files.move without REPLACE_EXISTING fails if the plain name
				// already exists, which is logged and leaves the working file for the next run.
				Files.move(targetPridaNexFile, targetFile);
				/*
				 * Nach einer neuen Parts Master ist eine vorhandene PAMND obsolet
				 */
				if (file == DCDSHubInboundFile.PMSTR) {
					Path pamnd = basePath.resolve(DCDSHubInboundFile.PAMND.getBCMCode());
					if (Files.exists(pamnd)) {
						try {
							Files.delete(pamnd);
							LOG.info(String.format(
									"[Firma: %d, DealerCode: %s, File: %s] Eine obsolete %s wurde nach dem Laden einer neuen \"Parts Master\" gelöscht",
									companyCode, config.getDealerNumber(), file.getBCMCode(),
									DCDSHubInboundFile.PAMND.getBCMCode()));
						} catch (IOException e) {
							LOG.error(String.format(
									"[Firma: %d, DealerCode: %s, File: %s] Datei '%s' konnte nach dem Laden einer neuen \"Parts Master\" nicht gelöscht werden!",
									companyCode, config.getDealerNumber(), file.getBCMCode(), pamnd.toAbsolutePath()), e);
						}
					}
				}
			} catch (IOException e) {
				// A failed final rename is only logged. The ".pridanex" file stays and is picked
				// up again on the next run.
				LOG.error(String.format(
						"[Firma: %d, DealerCode: %s, File: %s] Datei '%s' konnte nicht nach '%s' umbenannt werden!",
						companyCode, config.getDealerNumber(), file.getBCMCode(), targetPridaNexFile.toAbsolutePath(),
						targetFile.toAbsolutePath()), e);
			}
		}
	}

	/**
	 * Speichert eine übertragene Datei in der Datenbank. Dateien über 5 MB werden
	 * vorher mit bzip2 komprimiert.
	 * 
	 * @param dcdshubFile
	 * @param companyCode
	 * @param dealerCode
	 * @param fileToSave
	 * @param fileReference
	 */
	private void saveFileIntoDatabase(DCDSHubFile dcdshubFile, int companyCode, String dealerCode, Path fileToSave,
			String fileReference) {
		// Failures are logged and swallowed, so callers continue whether or not archiving worked.
		boolean delete = false;
		Path archiveFile = null;

		// The stored name is the BCM code, with ".json" added only for the JSON format. The media
		// type follows the same choice.
		String fileName = dcdshubFile.getBCMCode() + (dcdshubFile.getFileFormat() == FileFormat.JSON ? ".json" : "");
		String mediaType = dcdshubFile.getFileFormat() == FileFormat.JSON ? "text/json" : "text/plain";
		try {
			/*
			 * Dateien > 5MB werden komprimiert gespeichert
			 */
			if (Files.size(fileToSave) > (5l * 1024 * 1024)) {
				// In debug mode, large files are not archived at all, and the method returns
				// before any database call.
				if (Environment.IS_DEBUG_MODE) {
					LOG.warn("Im Debug-Mode wird das Speichern größerer Dateien in der DB übersprungen, da die Performance unterirdisch ist");
					return;
				}
				/*
				 * Ansonsten komprimieren wir die Datei
				 */
				delete = true;
				// The archive is written next to the source with ".bz2" added. delete makes the
				// finally block remove it after storing, while the source file is left for the
				// caller.
				archiveFile = fileToSave.getParent().resolve(fileToSave.getFileName().toString() + ".bz2");
				Utils.compressFileAsBzip2(archiveFile, fileToSave);
				/*
				 * Ersetzen der Unkomprimiert-Datei mit der Komprimierten
				 */
				fileToSave = archiveFile;
				// Name and media type switch to the compressed form, so a stored name X becomes
				// X.bz2.
				fileName = fileName + ".bz2";
				mediaType = "application/x-bzip2";
			}

			DatabaseFileServer fs = service.getServiceFileServer();
			// The direction metadata follows the file's transfer direction. The reference is the
			// hub message id for downloads or the generated reference for uploads.
			fs.createDatabaseFileBuilder().from(fileToSave).setName(fileName) //
					.setCompanyCode(companyCode).setMediaType(mediaType)
					.withMetadata(fs.createMetadataBuilder()
							.setDirection(dcdshubFile.getTransferDirection() == TransferDirection.INBOUND
									? Metadata.Direction.Incoming
									: Metadata.Direction.Outgoing)
							.setBrand(Brand.FORD) //
							.setInterface(dcdshubFile.getInterfaceName()) //
							.addTag("DCDSHUB") //
							.setReference(fileReference) //
							.isTraceFile() //
							.withDescription(dcdshubFile.getDescription()) //
							.build())
					.build();
		} catch (IOException | DatabaseFileException e) {
			LOG.warn(
					String.format("[firma: %d, DealerCode: %s, File: %s] Fehler beim Speichern der Daten in der Datenbank",
							companyCode, dealerCode, dcdshubFile.getBCMCode()),
					e);
		} finally {
			// archiveFile is set only when delete is true, and && stops before Files.exists could
			// receive null.
			if (delete && Files.exists(archiveFile)) {
				/*
				 * Löschen der temporären Archiv-Datei wenn erzeugt
				 */
				try {
					Files.delete(archiveFile);
				} catch (Exception e) {
					LOG.warn(String.format(
							"[firma: %d, DealerCode: %s, File: %s] Fehler beim löschen der temporären Archiv-Datei: %s",
							companyCode, dealerCode, dcdshubFile.getBCMCode(), archiveFile.toAbsolutePath()), e);
				}

			}

		}

	}

	/**
	 * Prüft auf mögliche neue Dateien
	 * 
	 * @param file         DCDSHub-Kommando
	 * @param firma        Firmennummer
	 * @param dealerNumber Dealercode
	 * @return Liste an Downloads
	 * @throws DCDSHubException
	 */
	private DownloadFile[] listFileId(DCDSHubInboundFile file, int firma, String dealerNumber) throws DCDSHubException {
		// Each call requests a fresh bearer token from the download requestor and waits up to five
		// minutes each to connect and for the response.
		try (ClassicHttpResponse response = (ClassicHttpResponse) RequestWithTimeouts.get(serverURLInbound + "/listFileId") //
				.addHeader("Accept", "application/json") //
				.addHeader("clientId", bearerTokenRequestorDownloads.getClientId()) //
				.addHeader("senderId", "CPS001") //
				.addHeader("dealerCode", dealerNumber) //
				.addHeader("docType", file.getBCMCode()) //
				.addHeader("Authorization", "Bearer " + bearerTokenRequestorDownloads.requestBearerToken().getToken()) //
				.connectTimeout(Timeout.ofMinutes(5)) //
				.responseTimeout(Timeout.ofMinutes(5)) //
				.execute().returnResponse()) {

			// Any status other than 200 becomes an IOException, which the catch below turns into a
			// DCDSHubException that names the company and the type.
			handleNonPositiveResponse(response);

			/*
			 * HttpEntity lesen
			 */
			HttpEntity entity = response.getEntity();

			/*
			 * Und direkte Content-Klasse für weitere Verarbeitung gewinnen
			 */
			Content content = new Content(EntityUtils.toByteArray(entity), //
					ContentType.parse(entity.getContentType()));
			// The content type from the entity is used to decode the body into a string.
			String responseBody = content.asString();
			LOG.trace(responseBody);

			/*
			 * Nun das JSONObjekt daraus bilden
			 */
			JSONObject listApiResponse = new JSONObject(responseBody);

			// A body without downloadFileList counts as an unknown format. An empty array returns
			// an empty result, which callers treat as nothing to do.
			JSONArray downloadFileList = JSONUtils.getJSONArrayOrNull(listApiResponse, "downloadFileList");
			if (downloadFileList == null) {
				throw new DCDSHubException(
						"Der Server antwortete in einem unbekannten Format (kein 'downloadFileList'): "
								+ listApiResponse.toString());
			}

			if (downloadFileList.length() == 0) {
				return new DownloadFile[] {};
			}

			DownloadFile[] downloadFile = new DownloadFile[downloadFileList.length()];
			for (int i = 0; i < downloadFileList.length(); i++) {
				// Entries keep the server's order, which checkAndDownload relies on when it takes
				// the last parts master.
				downloadFile[i] = DownloadFile.parse(downloadFileList.getJSONObject(i));
			}
			return downloadFile;
		} catch (IOException e) {
			throw new DCDSHubException(
					"[firma: %d, DealerCode: %s, File: %s] I/O Fehler bei der Prüfung auf neue Downloads (API: listFileId)"
							.formatted(firma, dealerNumber, file.getBCMCode()),
					e);
		} catch (JSONException e) {
			throw new DCDSHubException("[firma: %d, DealerCode: %s, File: %s] Fehlerhafte Antwort (API: listFileId)"
					.formatted(firma, dealerNumber, file.getBCMCode()), e);
		} catch (BearerTokenException e) {
			// A token failure loses the company and type context that the other two branches add.
			throw new DCDSHubException("Konnte keinen Bearer-Token generieren", e);
		}
	}

	/**
	 * Wirft eine IOException wenn der Server nicht 200 antwortet und liest dabei
	 * die Fehlerantwort aus
	 * 
	 * @param response Remoteantwort
	 * @return Der Statuscode der Antwort
	 * @throws IOException Remoteantwort war nicht 200
	 */
	private int handleNonPositiveResponse(ClassicHttpResponse response) throws IOException {
		// Only exactly 200 passes, so a 201 or 204 also throws. The method can only return 200,
		// and the callers in this class ignore the returned value.
		HttpEntity entity = response.getEntity();

		/*
		 * Alles was NICHT 200 ist, ist ein Fehler
		 */
		int code = response.getCode();
		if (code != 200) {
			String exceptionText = null;

			Content content = new Content(//
					EntityUtils.toByteArray(entity), //
					ContentType.parse(entity.getContentType()));

			String responseBody = content.asString();

			/*
			 * Fehlerantwort kann entweder JSON sein, oder aber auch ein String...
			 */
			if (entity.getContentType() != null && entity.getContentType().toLowerCase().contains("json")) {
				// A JSON error body with statusCode and message is condensed into one line, with a
				// missing subStatusCode shown as N/A. Other JSON bodies are pretty-printed with
				// indent 2.
				JSONObject errorResponse = new JSONObject(responseBody);

				/*
				 * Versuchen wir Fehler laut Dokumentation zu extrahieren.
				 */
				if (errorResponse.has("statusCode") && errorResponse.has("message")) {
					exceptionText = String.format("statusCode: %d, subStatusCode: \"%s\", message: \"%s\"",
							JSONUtils.getIntOrNull(errorResponse, "statusCode"), //
							JSONUtils.getStringOrDefault(errorResponse, "subStatusCode", "N/A"), //
							JSONUtils.getStringOrDefault(errorResponse, "message", "N/A"));
				} else {
					exceptionText = errorResponse.toString(2);
				}
			} else {
				// A body that is not JSON is used unchanged as the exception message.
				exceptionText = responseBody;
			}
			throw new IOException(exceptionText);
		}
		return code;
	}

	/**
	 * Führt den Upload durch
	 * 
	 * @param sourceFile Lokale Datei
	 * @param file       DCDSHub-Kommando
	 * @param dealerCode Dealercode
	 * @return Die für den Upload erzeugte Referenz
	 * @throws IOException
	 */
	private String uploadFile(Path sourceFile, DCDSHubOutboundFile file, String dealerCode) throws IOException {
		// The random UUID identifies this upload. It prefixes every chunk's multipart file name
		// and is returned to the caller as the reference.
		String reference = UUID.randomUUID().toString();
		try {
			long size = Files.size(sourceFile);

			/*
			 * Maximale Größe eines Chunks: 10 MB
			 */
			int chunkMaxSize = 10 * 1024 * 1024;

			// The chunk count is the size rounded up to whole 10 MiB parts. For example, 25 MiB
			// (26,214,400 bytes) gives 2 full parts plus a remainder, so 3. An empty file gives 0.
			int partCount = (int) (size / chunkMaxSize);
			if (size % chunkMaxSize > 0) {
				partCount++;
			}

			String printableFilename = null;
			// A mergeable file is sent under its fixed name and not under the ".pridanex" working
			// name. A timestamped file keeps its own name.
			if (file.isMergeable()) {
				printableFilename = file.getFullFileName();
			} else {
				// A non-mergeable file keeps its own timestamped name. A mergeable one is
				// announced under its fixed name instead of the working name.
				printableFilename = sourceFile.getFileName().toString();
			}

			LOG.debug(String.format("Upload von '%s', Dateigröße: %s, Anzahl der Chunks: %d", printableFilename,
					Utils.humanReadableByteCount(size, false), partCount));

			/*
			 * Initialisierung der remoteFileIDS = Chunks
			 */
			String lastChunkName = null;
			String responseBody = null;
			// First call: the hub is told the chunk count and answers with the remote file ids
			// that the chunks are sent to.
			try (ClassicHttpResponse response = (ClassicHttpResponse) RequestWithTimeouts.get(serverURLOutbound + "/fileID") //
					.addHeader("clientId", bearerTokenRequestorUploads.getClientId()) //
					.addHeader("countryCode", "DEU") //
					.addHeader("interfaceCode", file.getBCMCode()) //
					.addHeader("dealerCode", dealerCode) //
					.addHeader("fileCount", "" + partCount) //
					.addHeader("DSPNameCode", "CPS001") //
					.addHeader("DMSName", "KFZ3000") //
					.addHeader("DMSVersion", "7.33.0") //
					.addHeader("Authorization",
							"Bearer " + bearerTokenRequestorUploads.requestBearerToken().getToken()) //
					.connectTimeout(Timeout.ofMinutes(5)) //
					.responseTimeout(Timeout.ofMinutes(5)) //
					.execute().returnResponse()) {
				handleNonPositiveResponse(response);
				/*
				 * HttpEntity lesen
				 */
				HttpEntity entity = response.getEntity();

				/*
				 * Und direkte Content-Klasse für weitere Verarbeitung gewinnen
				 */
				Content content = new Content(EntityUtils.toByteArray(entity), //
						ContentType.parse(entity.getContentType()));
				responseBody = content.asString();
				LOG.trace(responseBody);
			}
			// The ids come from the remoteFileId array of this response.
			JSONObject listFilesResponse = new JSONObject(responseBody);

			/*
			 * Anmerkung: remoteFileId = Chunk
			 */
			JSONArray chunkNames = JSONUtils.getJSONArrayOrNull(listFilesResponse, "remoteFileId");

			/*
			 * Für die Nummerierung im Dateinamen
			 */
			DecimalFormat fd = new DecimalFormat("00");
			// Chunk i covers the bytes from i × 10 MiB up to (i+1) × 10 MiB, cut at the file size.
			// In the 25 MiB example the third chunk runs from 20,971,520 to 26,214,400. The loop
			// runs once per id returned by the server, not per partCount.
			for (int i = 0; i < chunkNames.length(); i++) {
				String chunkName = chunkNames.getString(i);
				// The id from the last iteration is passed to the commit call after the loop.
				lastChunkName = chunkName;
				/*
				 * Den Bereich des Chunks in der Datei ermitteln
				 */
				long start = (chunkMaxSize * i);
				long end = chunkMaxSize * (i + 1);
				/*
				 * Der letzte Chunk endet am Dateiende
				 */
				if (end > size) {
					end = size;
				}
				// PartialFileInputStream supplies only the chunk's byte range, so no chunk copy is
				// written to disk.
				try (PartialFileInputStream is = new PartialFileInputStream(sourceFile, start, end)) {

					/*
					 * Der Dateiname für die HttpEntity
					 */
					String fileName = String.format("%s_%s_%s_%s", reference, dealerCode, file.getBCMCode(),
							fd.format((i + 1)));
					HttpEntity httpEntity = MultipartEntityBuilder.create() //
							.addBinaryBody("file", is, ContentType.TEXT_PLAIN, fileName) //
							.build();
					// Each chunk is posted to the id listed for it. A non-200 answer aborts the
					// whole upload with an IOException, and no commit is sent.
					try (ClassicHttpResponse response = (ClassicHttpResponse) RequestWithTimeouts
							.post(serverURLOutbound + "/uploadFile/?remoteFileId=" + chunkName) //
							.addHeader("clientId", bearerTokenRequestorUploads.getClientId()) //
							.addHeader("countryCode", "DEU") //
							.addHeader("interfaceCode", file.getBCMCode()) //
							.addHeader("dealerCode", dealerCode) //
							.addHeader("Authorization",
									"Bearer " + bearerTokenRequestorUploads.requestBearerToken().getToken()) //
							.body(httpEntity) //
							.connectTimeout(Timeout.ofMinutes(5)) //
							.responseTimeout(Timeout.ofMinutes(5)) //
							.execute().returnResponse()) {

						handleNonPositiveResponse(response);
						/*
						 * HttpEntity lesen
						 */
						HttpEntity entity = response.getEntity();
						/*
						 * Und direkte Content-Klasse für weitere Verarbeitung gewinnen
						 */
						Content content = new Content(EntityUtils.toByteArray(entity), //
								ContentType.parse(entity.getContentType()));
						responseBody = content.asString();
					}
					LOG.trace(responseBody);

					/*
					 * Nun das JSONObjekt daraus bilden
					 */
					JSONObject uploadResponse = new JSONObject(responseBody);
					// The per-chunk answer is only logged, and its content does not affect the
					// flow.
					LOG.debug(uploadResponse.toString(2));
				}

			}

			/*
			 * Parameter: originalFileName
			 */
			try (ClassicHttpResponse response = (ClassicHttpResponse) RequestWithTimeouts
					.post(serverURLOutbound + "/commitFile?remoteFileId=" + lastChunkName + "&originalFileName="
							+ printableFilename) //
					.addHeader("clientId", bearerTokenRequestorUploads.getClientId()) //
					.addHeader("Accept", "application/json") //
					.addHeader("countryCode", "DEU") //
					.addHeader("interfaceCode", file.getBCMCode()) //
					.addHeader("dealerCode", dealerCode) //
					.addHeader("Authorization", "Bearer " + bearerTokenRequestorUploads.requestBearerToken().getToken()) //
					.connectTimeout(Timeout.ofMinutes(5)) //
					.responseTimeout(Timeout.ofMinutes(5)) //
					.body(new StringEntity("")) //
					.execute().returnResponse()) {

				// The commit names the last chunk id and the printable file name. The reference is
				// returned only after the commit succeeds, so callers delete the local file only
				// after a committed upload.
				handleNonPositiveResponse(response);
				/*
				 * HttpEntity lesen
				 */
				HttpEntity entity = response.getEntity();
				/*
				 * Und direkte Content-Klasse für weitere Verarbeitung gewinnen
				 */
				Content content = new Content(EntityUtils.toByteArray(entity), //
						ContentType.parse(entity.getContentType()));
				responseBody = content.asString();
				LOG.trace(responseBody);
			}

			/*
			 * Nun das JSONObjekt daraus bilden
			 */
			JSONObject commitResponse = new JSONObject(responseBody);
			LOG.debug(commitResponse.toString(2));
			return reference;

		} catch (BearerTokenException e) {
			// Token failures become IOException, so callers handle them like any other upload
			// failure.
			throw new IOException("Konnte keinen Bearer-Token generieren", e);
		}
	}

	/**
	 * Führt eine Download durch und speichert diesen auf Dateisystem
	 * 
	 * @param companyCode
	 * @param dealerNumber
	 * @param remoteDownloadFile
	 * @param destinationFile
	 * @param file
	 * @throws IOException
	 */
	private void downloadFile(int companyCode, String dealerNumber, DownloadFile remoteDownloadFile,
			Path destinationFile, DCDSHubInboundFile file) throws IOException {

		// Chunks are fetched in the listed order and concatenated. The result replaces
		// destinationFile only after every chunk succeeded.
		String messageId = remoteDownloadFile.getMessageId();
		String[] chunkNames = remoteDownloadFile.getChunkNames();

		LOG.debug(String.format("Lade messageID '%s'. Anzahl der Chunks: %d", messageId, chunkNames.length));

		Path downloadTarget = null;

		/*
		 * Nach dem Download wird der Zeitstempel der Quelldatei auf die Zieldatei
		 * übertragen
		 */
		FileTime destinationFilesTimestamp = null;

		/*
		 * Jeder Chunk wird zunächst in eine eigene temporäre Datei geladen
		 */
		String[] chunks = remoteDownloadFile.getChunkNames();

		/*
		 * Speichern ob Datei bereits existiert
		 */
		boolean destinationFileExists = Files.exists(destinationFile);


		// The temp target is created in the destination's own directory, so the final move stays
		// within that directory.
		try {
			/*
			 * Die Chunks werden zunächst in eine neue temporäre Datei geschrieben und
			 * erst wenn das komplett erfolgreich war, wird diese über die evtl.
			 * bestehende Zieldatei verschoben
			 */
			downloadTarget = Files.createTempFile(destinationFile.toAbsolutePath().getParent(), destinationFile.getFileName().toString(), ".tmp");

			for (int chunkNumber = 0; chunkNumber < chunks.length; chunkNumber++) {
				String chunkName = chunks[chunkNumber];

				LOG.debug(String.format("Lade Chunk '%s'", chunkName));
				Path downloadFile = null;
				Path tmpFile = null;
				try (ClassicHttpResponse response = (ClassicHttpResponse) RequestWithTimeouts.get( //
						String.format(serverURLInbound + "/downloadFile/?messageId=%s&chunkName=%s", messageId,
								chunkName)) //
						.addHeader("clientId", bearerTokenRequestorDownloads.getClientId()) //
						.addHeader("Authorization",
								"Bearer " + bearerTokenRequestorDownloads.requestBearerToken().getToken()) //
						.connectTimeout(Timeout.ofMinutes(5)) //
						.responseTimeout(Timeout.ofMinutes(5)) //
						.execute().returnResponse()) {
					handleNonPositiveResponse(response);
					


					/*
					 * HttpEntity lesen
					 */
					HttpEntity entity = response.getEntity();
					
					String headerString = null;
					ContentType ct = null;
					boolean isZipFile = false;
					long filesize = 0;
					// The filesize and checksum headers are optional. A missing filesize stays 0
					// and skips the size check, and a missing checksum skips the hash check.
					headerString = getHeaderValue(response, "filesize");
					if (headerString != null) {
						filesize = Long.parseLong(headerString);
					}
					String checksum = getHeaderValue(response, "checksum");
					headerString = getHeaderValue(response, "content-type");
					if (headerString != null) {
						// Only the MIME type is compared, so parameters such as a charset do not
						// stop an archive from being recognised.
						ct = ContentType.parse(headerString);

						if ("application/zip".equalsIgnoreCase(ct.getMimeType())) {
							isZipFile = true;
						}
					}

					// The raw chunk goes to the default temp directory, with a ".zip" suffix when
					// the content type is application/zip.
					downloadFile = Files.createTempFile("chunk", (isZipFile ? ".zip" : null));
					InputStream inputStream = entity.getContent();
					LOG.trace(String.format("Schreibe Datenstrom nach: %s", downloadFile.toAbsolutePath()));
					try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(downloadFile))) {
						Utils.copyStream(inputStream, out);
					}

					if (checksum != null) {
						String calculatedHash = null;
						try (BufferedInputStream is = new BufferedInputStream(Files.newInputStream(downloadFile))) {
							// The hash string returned by Utils is compared with the header text
							// exactly, so any difference in format or letter case fails the chunk.
							calculatedHash = Utils.createHashAsString("SHA-256", is);
						} catch (NoSuchAlgorithmException e) {
							throw new IOException(e);
						}

						if (checksum.equals(calculatedHash) == false) {
							throw new IOException(
									String.format("Prüfsumme stimmt nicht überein! Soll: %s, Ist: %s",
											checksum,
											calculatedHash));
						}
					}
					/*
					 * Verarbeitung von ZIP-Dateien
					 */
					if (isZipFile) {
						/*
						 * Das Archiv darf genau eine Datei enthalten
						 */
						try (ZipFile zipFile = new ZipFile(downloadFile.toFile())) {
							// The archive must hold exactly one entry that is not a directory. A
							// second entry, a directory entry or an empty archive throws.
							tmpFile = Files.createTempFile("extracted", null);

							Enumeration<? extends ZipEntry> entries = zipFile.entries();
							ZipEntry singleEntry = null;
							while (entries.hasMoreElements()) {
								// The check sits at the top of the loop, so it fires when another
								// entry follows the one already taken.
								if (singleEntry != null) {
									throw new IOException("Es gibt mehr als eine einzelne Datei im Archiv!");
								}
								singleEntry = entries.nextElement();
								if (singleEntry.isDirectory()) {
									throw new IOException(String.format(
											"Der Eintrag '%s' in der ZIP-Datei ist ein Verzeichnis und keine Datei",
											singleEntry.getName()));
								}
							}

							if (singleEntry == null) {
								throw new IOException("Das Archiv war leer");
							}

							int len = 0;
							try (BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(tmpFile));
									BufferedInputStream in = new BufferedInputStream(
											zipFile.getInputStream(singleEntry))) {

								byte[] buffer = new byte[16 * 1024];
								// The single entry is copied out in 16 KiB blocks into the
								// extracted temp file.
								while ((len = in.read(buffer)) > 0) {
									out.write(buffer, 0, len);
								}
							}

							/*
							 * Uns interessiert nur der erste im Loop auftauchende
							 */
							if (destinationFilesTimestamp == null) {
								// Only the first chunk sets the timestamp applied to the
								// destination at the end. For archives this is the entry's
								// modification time, otherwise the modification time of the
								// written chunk file.
								destinationFilesTimestamp = singleEntry.getLastModifiedTime();
							}

						} catch (ZipException e) {
							throw new IOException(e);
						}
					} else {
						// The plain chunk file is taken over as tmpFile and downloadFile is
						// nulled, so the finally block deletes it only once.
						tmpFile = downloadFile;
						downloadFile = null;

						/*
						 * Uns interessiert nur der erste im Loop auftauchende
						 */
						if (destinationFilesTimestamp == null) {
							destinationFilesTimestamp = Files.getLastModifiedTime(tmpFile);
						}
					}



					// A size mismatch against the filesize header is only logged, and the chunk is
					// still used.
					if (filesize != 0) {
						long size = Files.size(tmpFile);
						if (filesize != size) {
							LOG.error(String.format(
									"File: %s, MessageId: %s] Dateilängen simmen nicht überein! API-Angabe: %d, Tatsächlich %d",
									file.getBCMCode(), messageId, filesize, size));
						}
					}

					/*
					 * Jetzt geht's los mit dem befüllen der Datei downloadTarget
					 */
					if (chunkNumber == 0) {
						// The first chunk overwrites the empty temp target, which already exists
						// because createTempFile made it. Later chunks are appended with a 16 KiB
						// buffer.
						Files.copy(tmpFile, downloadTarget, StandardCopyOption.REPLACE_EXISTING);
					} else {
						/*
						 * Ab dem zweiten Chunk werden die Daten angehängt
						 */
						try (BufferedOutputStream out = new BufferedOutputStream(
								Files.newOutputStream(downloadTarget, StandardOpenOption.APPEND));
								BufferedInputStream in = new BufferedInputStream(Files.newInputStream(tmpFile))) {
							int len = 0;
							byte[] buffer = new byte[16 * 1024];
							while ((len = in.read(buffer)) > 0) {
								out.write(buffer, 0, len);
							}
						}
					}

				} catch (BearerTokenException e) {
					throw new IOException("Konnte keinen Bearer-Token generieren", e);
				} catch (SocketTimeoutException e) {
					LOG.error(String.format(
							"Firma: %d, DealerCode: %s, File: %s, MessageId: %s] Timeout beim Lesen von Chunk %s (Chunk %d von %d)",
							companyCode, dealerNumber, file.getBCMCode(), messageId, chunkName, chunkNumber, chunkNames.length));
					// Timeouts are logged with the chunk position and rethrown. Other I/O errors
					// pass on without a log entry here.
					throw e;
				} finally {
					// Both chunk temp files are deleted after each chunk, whether it succeeded or
					// not.
					if (downloadFile != null) {
						try {
							Files.delete(downloadFile);
						} catch (IOException e) {
							LOG.warn(
									"Fehler beim Löschen der temporären Datei " + downloadFile.toAbsolutePath(),
									e);
						}
					}
					if (tmpFile != null) {
						try {
							Files.delete(tmpFile);
						} catch (IOException e) {
							LOG.warn(
									"Fehler beim Löschen der temporären Datei " + tmpFile.toAbsolutePath(),
									e);
						}
					}
				}	
			}
		} catch (Exception e) {
			/*
			 * Löschen der temporären Zieldatei
			 */
			if (downloadTarget != null) {
				try {
					// On any failure the partial target is removed and the exception rethrown, so
					// destinationFile is left unchanged.
					Files.delete(downloadTarget);
				} catch (IOException e2) {
					LOG.warn("Fehler beim Löschen der temporären Datei " + downloadTarget.toAbsolutePath(), e2);
				}
			}
			throw e;
		}

		// Temporäre Datei an die Zielposition verschieben
		try {
			// REPLACE_EXISTING lets a new download overwrite an earlier file at the same path.
			Files.move(downloadTarget, destinationFile, StandardCopyOption.REPLACE_EXISTING);
		} catch (Exception e) {
			/*
			 * Löschen der temporären Zieldatei
			 */
			try {
				Files.delete(downloadTarget);
			} catch (IOException e2) {
				LOG.warn("Fehler beim Löschen der temporären Datei " + downloadTarget.toAbsolutePath(), e2);
			}
			
			/*
			 * Existierte die Zieldatei vorher nicht, wird eine evtl. unvollständige
			 * Zieldatei entfernt
			 */
			if (!destinationFileExists && Files.exists(destinationFile)) {
				try {
					// destinationFileExists was read before the download. A destination that
					// appears only during a failed move is removed, while one that existed before
					// is kept.
					Files.delete(destinationFile);
				} catch (IOException e2) {
					LOG.error("Fehler beim Löschen der Zieldatei " + destinationFile.toAbsolutePath(), e2);
				}
			}

			throw e;
		} 			
		try {
			// A failure to set the timestamp is only logged, and the downloaded content stays in
			// place.
			Files.setLastModifiedTime(destinationFile, destinationFilesTimestamp);
		} catch (IOException e) {
			LOG.warn("Konnte den Zeitstempel der Datei " + destinationFile.toAbsolutePath() + " nicht anpassen", e);
		}
	}

	/**
	 * Only logs which companies have the interface enabled. Nothing is started or stopped here,
	 * because each scheduled run reads the flag again.
	 */
	private void applySettings() {
		Configuration config = service.getServiceContext().getConfiguration();

		for (Firma firma : service.getServiceContext().getServerContext().getDmsEngine().getFirmen()) {
			int company = firma.getFirmenNr();
			/*
			 * Bei dieser Überprüfung keine Fehler liefern sondern eine Information
			 * loggen...
			 */
			if (config.getBoolean(company, "company[{company}].dcdshub.enable")) {
				LoggerUtils.info(LOG, "Schnittstelle DCDSHub für Firma {0} aktiviert", company);
			}
		}

	}
}
