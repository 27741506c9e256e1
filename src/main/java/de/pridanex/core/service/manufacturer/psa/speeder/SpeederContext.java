/*
 * Connects a PSA service to the Speeder exchange for every company and brand. Per-company enable
 * flags decide which brands get a file sender and an inbound CDEAPPRO receiver registration. When
 * the configurations map is non-empty, a control servlet and three Quartz jobs are also
 * registered. The jobs call executeCommunicationType, which has the DMS write export files into
 * datenDir through the COBOL proxy and then hands them to the brand's sender. Inbound CDEAPPRO
 * files are copied into datenDir and loaded by the DMS. disableConfiguration tears the
 * configurations map down and reApplyConfiguration rebuilds it; all other methods read it to
 * decide what is active.
 */
package de.pridanex.core.service.manufacturer.psa.speeder;

import de.pridanex.api.cron.CronJobData;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.api.http.HTTPServerException;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.cron.CronEngine;
import de.pridanex.core.dms.DMSProxy;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.service.AbstractDynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.psa.PSABoxSoftFileReceiver;
import de.pridanex.core.service.manufacturer.psa.PSABoxSoftFileSender;
import de.pridanex.core.service.manufacturer.psa.PSAService;
import de.pridanex.core.service.manufacturer.psa.speeder.cron.ExportDailyMultistockJob;
import de.pridanex.core.service.manufacturer.psa.speeder.cron.ExportSalesOfItemsJob;
import de.pridanex.core.service.manufacturer.psa.speeder.cron.ExportWeeklyStocksJob;
import de.pridanex.core.utils.DateUtils;
import de.lanvotix.globals.Brand;
import de.bravania.shared.service.manufacturer.psa.ConfigurationParameter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpeederContext extends AbstractDynamicSubService<PSAService> implements ConfigurationParameter, PSABoxSoftFileReceiver {
	final private static Logger LOG = LoggerFactory.getLogger(SpeederContext.class);

	/**
	 * Mode values passed to psaSpeeder to select the DMS step. executeCommunicationType accepts
	 * only WEEKLYSTOCKS, DAILYMULTISTOCK and SALESOFITEMS. INITIALSTOCK is used only by
	 * sendInitialData, and LOADCDEAPPRO only by receiveFile.
	 */
	final public static char DMSEXEC_INITIALSTOCK = 49;
	final public static char DMSEXEC_WEEKLYSTOCKS = 50;
	final public static char DMSEXEC_DAILYMULTISTOCK = 51;
	final public static char DMSEXEC_SALESOFITEMS = 52;
	final public static char DMSEXEC_LOADCDEAPPRO = 53;

	/**
	 * Fixed names under which the DMS reads and writes files in datenDir. Outgoing names get a dot
	 * and a timestamp appended only when they are sent.
	 */
	public static final String FILENAME_STKVTEI = "STKVTEI";
	public static final String FILENAME_STKVTEH = "STKVTEH";
	public static final String FILENAME_STOCKMQ = "STOCKMQ";
	public static final String FILENAME_VENTESQ = "VENTESQ";
	public static final String FILENAME_LIGFACTQ = "LIGFACTQ";
	public static final String FILENAME_CDEAPPRO = "CDEAPPRO";

	// Gültige SendFailetypen im dem der Speeder arbeitet
	public static final HashSet<String> ValidSendFaileNames = new HashSet<>();
	
	/**
	 * Shared formatter that pads integers to at least six digits without grouping: 42 becomes
	 * "000042", and 1234567 stays "1234567". It is configured in the static block below.
	 */
	private static final NumberFormat NumberFormat = java.text.NumberFormat.getNumberInstance();
	static {
		NumberFormat.setMinimumIntegerDigits(6);
		NumberFormat.setGroupingUsed(false);
		
		// Only the five outgoing names are added. CDEAPPRO, the one name this class receives, is
		// left out.
		ValidSendFaileNames.add(FILENAME_STKVTEI);
		ValidSendFaileNames.add(FILENAME_STKVTEH);
		ValidSendFaileNames.add(FILENAME_STOCKMQ);
		ValidSendFaileNames.add(FILENAME_VENTESQ);
		ValidSendFaileNames.add(FILENAME_LIGFACTQ);
	}

	/**
	 * Maps company number to brand to sender. reApplyConfiguration adds an inner map for every
	 * company the DMS returns, even if none of its brands is enabled. So this map is non-empty as
	 * soon as one company exists, and a brand counts as enabled only when it is a key of the inner
	 * map.
	 */
	private Map<Integer, Map<Brand, PSABoxSoftFileSender>> configurations = new HashMap<>();
	/**
	 * Exchange directory below the DMS data path. Each file here has a fixed name, so it must be
	 * sent or loaded and then deleted before the next DMS run writes the same name again.
	 */
	private Path datenDir;
	/**
	 * Created on disk only in reApplyConfiguration, and only when configurations is non-empty.
	 */
	private Path workDirectory;
	
	private DMSProxy cobolProxy;

	private CronJobData dailyCronJob;
	private CronJobData salesOfItemsCronJob;
	private CronJobData weeklyCronJob;
	private CronJobData importCronJob;
	private ControlServlet servlet;

	public SpeederContext(PSAService psaService) {
		super(psaService);
		this.datenDir = psaService.getServiceContext().getServerContext().getDmsEngine().getDatenPath().resolve("psa").resolve("speeder");
		this.workDirectory = psaService.getServiceContext().getWorkPath().resolve("speeder");
		this.cobolProxy = psaService.getServerContext().getDmsEngine().getDmsProxy();
	}

	@Override
	public String getSubServiceId() {
		return "Speeder";
	}

	@Override
	public void start() throws ServiceException {
		// A SpeederException is wrapped in a ServiceException, so a failed setup makes the service
		// start fail.
		try {
			reApplyConfiguration();
		} catch (SpeederException e) {
			throw new ServiceException("Fehler beim Starten", e);
		}
	}

	@Override
	public void shutdown() {
		// Unregisters servlet, receivers and cron jobs and empties configurations, but only if
		// configurations is non-empty.
		disableConfiguration();
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		// Validation runs for every company the DMS knows, whether or not the event changes that
		// company's keys.
		List<Firma> firmen = service.getServerContext().getDmsEngine().getFirmen();

		ConfigurationChangeEntry entry = null;
		for (Firma f: firmen) {
			Brand brand = Brand.CITROEN;
			// An enabled brand passes only when the same company has a non-empty PSA Box Soft
			// receive path for that brand. A disabled brand always passes. The Peugeot and Opel
			// blocks below repeat this check with their own keys.
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].citroen.speeder.enabled");
			if (entry.getNewValue().getBoolean()) {
				ConfigurationChangeEntry checkPath = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].psabox-soft.citroen.receive-path");
				if (checkPath.getNewValue().isNotEmpty()) {
					entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
				}
				else {
					entry.setTestResult(ConfigurationChangeEntry.Result.Error, String.format("Speeder für %s in Firma %d benötigt den Pfad zur PSA Box Soft dieses Herstellers", brand, f.getFirmenNr()));
				}
			}
			else {
				entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
			}
			
			Brand brand1 = Brand.PEUGEOT;
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].peugeot.speeder.enabled");
			if (entry.getNewValue().getBoolean()) {
				ConfigurationChangeEntry checkPath = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].psabox-soft.peugeot.receive-path");
				if (checkPath.getNewValue().isNotEmpty()) {
					entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
				}
				else {
					entry.setTestResult(ConfigurationChangeEntry.Result.Error, String.format("Speeder für %s in Firma %d benötigt den Pfad zur PSA Box Soft dieses Herstellers", brand1, f.getFirmenNr()));
				}
			}
			else {
				entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
			}

			Brand brand2 = Brand.OPEL;
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].opel.speeder.enabled");
			if (entry.getNewValue().getBoolean()) {
				ConfigurationChangeEntry checkPath = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].psabox-soft.opel.receive-path");
				if (checkPath.getNewValue().isNotEmpty()) {
					entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
				}
				else {
					entry.setTestResult(ConfigurationChangeEntry.Result.Error, String.format("Speeder für %s in Firma %d benötigt den Pfad zur PSA Box Soft dieses Herstellers", brand2, f.getFirmenNr()));
				}
			}
			else {
				entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
			}
		}
		// A test run only records the results. A real change rebuilds the whole configuration, and
		// a setup failure is logged and rethrown as a ConfigurationChangeException.
		if (!isTest) {
			try {
				reApplyConfiguration();
			} catch (SpeederException e) {
				LOG.error("Fehler beim Starten der Dienste", e);
				throw new ConfigurationChangeException("Fehler beim Starten der Dienste", e);
			}
		}
	}
	
	private void disableConfiguration() {
		// Teardown depends on configurations being non-empty. That is the same condition under
		// which reApplyConfiguration goes on to register the servlet and the jobs. With no company
		// known, nothing is removed.
		if (configurations.size() > 0) {
			this.configurations.clear();
			service.getServerContext().getHttpServerEngine().removeServlet(servlet);
			
			// Abmelden des Empfänges von Datei-Empfängen für alle Marken in Firma
			for (Firma firma: service.getServerContext().getDmsEngine().getFirmen()) {
				// Receivers are removed for all three brands of every company, including brands
				// that were never enabled.
				service.removePSABoxSoftFileReceiver(firma.getFirmenNr(), Brand.CITROEN, FILENAME_CDEAPPRO);
				service.removePSABoxSoftFileReceiver(firma.getFirmenNr(), Brand.PEUGEOT, FILENAME_CDEAPPRO);
				service.removePSABoxSoftFileReceiver(firma.getFirmenNr(), Brand.OPEL, FILENAME_CDEAPPRO);
			}
			
			// A scheduler error is only logged, so teardown still finishes and configurations
			// stays cleared.
			try {
				CronEngine cronEngine = service.getServerContext().getCronEngine();
				cronEngine.removeCronJob(dailyCronJob);
				cronEngine.removeCronJob(salesOfItemsCronJob);
				cronEngine.removeCronJob(weeklyCronJob);
				cronEngine.removeCronJob(importCronJob);
			} catch (SchedulerException e) {
				LOG.error("Fehler beim Abmelden der CronJobs", e);
			}
		}
	}

	private void reApplyConfiguration() throws SpeederException {
		// Tearing down first keeps repeated calls, such as from configChange, from registering
		// receivers, servlet or jobs twice.
		disableConfiguration();
		
		// Erstelle die Konfiguration für jede Marke und jede Firma in diesem Server
		try {
			for (Firma firma: service.getServerContext().getDmsEngine().getFirmen() ) {
				int firmNr = firma.getFirmenNr();

				// After the teardown the map is empty, so this normally creates one inner map per
				// company. A repeated company number would reuse the existing map.
				Map<Brand, PSABoxSoftFileSender> senderMap = configurations.get(firmNr);
				if (senderMap == null) {
					senderMap = new HashMap<>();
					configurations.put(firmNr, senderMap);
				}

				if (service.getConfiguration().getBoolean(firmNr, "company[{company}].citroen.speeder.enabled")) {
					Brand brand = Brand.CITROEN;
					LOG.info(String.format("Speeder für Firma %d und Marke %s wird aktiviert", firmNr, brand));

					// Anmelden an der PSA Box Soft, um (xx)CDEAPPRO Datei zu empfangen; aber nur für bestimmte Marke und Firma !
					service.addPSABoxSoftFileReceiver(firmNr, brand, FILENAME_CDEAPPRO, this);
					// Storing the sender is what marks the brand as enabled for receiveFile,
					// executeCommunicationType and sendInitialData.
					senderMap.put(brand, service.getPSABoxSoftFileSender(firmNr, brand));
				}

				if (service.getConfiguration().getBoolean(firmNr, "company[{company}].peugeot.speeder.enabled")) {
					Brand brand = Brand.PEUGEOT;
					LOG.info(String.format("Speeder für Firma %d und Marke %s wird aktiviert", firmNr, brand));

					// Anmelden an der PSA Box Soft, um (xx)CDEAPPRO Datei zu empfangen; aber nur für bestimmte Marke und Firma !
					service.addPSABoxSoftFileReceiver(firmNr, brand, FILENAME_CDEAPPRO, this);
					senderMap.put(brand, service.getPSABoxSoftFileSender(firmNr, brand));
				}

				if (service.getConfiguration().getBoolean(firmNr, "company[{company}].opel.speeder.enabled")) {
					Brand brand = Brand.OPEL;
					LOG.info(String.format("Speeder für Firma %d und Marke %s wird aktiviert", firmNr, brand));

					// Anmelden an der PSA Box Soft, um (xx)CDEAPPRO Datei zu empfangen; aber nur für bestimmte Marke und Firma !
					service.addPSABoxSoftFileReceiver(firmNr, brand, FILENAME_CDEAPPRO, this);
					senderMap.put(brand, service.getPSABoxSoftFileSender(firmNr, brand));
				}
			}
		} catch (IOException e) {
			// Clearing on failure makes every later check treat Speeder as inactive.
			this.configurations.clear();
			throw new SpeederException("Fehler bei der Aktivierung von Speeder", e);
		}

		// Reached only without an IOException. Work directory, servlet and jobs are set up once
		// for all companies, not per company.
		if (configurations.size() > 0) {
			try {
				Files.createDirectories(workDirectory);
			} catch (IOException e1) {
				throw new SpeederException("Erstellung des Arbeitsverzeichnisses schlug fehl", e1);
			}
			
			try {
				servlet = new ControlServlet(this);
				service.getServerContext().getHttpServerEngine().addServlet(servlet, "/speeder/Control");
			} catch (HTTPServerException e1) {
				throw new SpeederException("Anmeldung am Servlet-Container schlug fehl", e1);
			}

			try {
				// Quartz expressions list seconds, minutes, hours, day of month, month and day of
				// week. Because the hour field 7-20 includes hour 20, the daily job runs from 7:00
				// up to 20:45: 14 hours times 4 runs, 56 runs a day.
				CronEngine cronEngine = service.getServerContext().getCronEngine();
				// Immer Montag-Freitag von 7 bis 20 Uhr alle viertel Stunde
				dailyCronJob = cronEngine.addQuarzCronJobFlex(ExportDailyMultistockJob.class, "0 0/15 7-20 ? * MON-FRI");
	
				// Montag bis Freitag um 20.30 Uhr werden die gesammelten Verkaufssätze erfasst
				salesOfItemsCronJob = cronEngine.addQuarzCronJobFlex(ExportSalesOfItemsJob.class, "0 30 20 ? * MON-FRI");

				// Jeden Samstag um 21 Uhr geht 'Weekly Stock' an Speeder
				weeklyCronJob = cronEngine.addQuarzCronJobFlex(ExportWeeklyStocksJob.class, "0 0 21 ? * Sat");
			} catch (SchedulerException e) {
				throw new SpeederException(e);
			}
		}
	}

	@Override
	public void startReceivingFiles(int company, Brand brand, String fileType) {
		// NOP
	}

	/**
	 * Wird aufgerufen, wenn eine neue CDEAPPRO Datei von Speeder bei uns angekommen ist
	 */
	@Override
	public void receiveFile(int company, Brand brand, String fileType, Path file) throws IOException {
		// Files are accepted only for a company and brand that have a stored sender. Otherwise
		// only an error is logged, and the incoming file is neither copied nor deleted.
		Map<Brand, PSABoxSoftFileSender> senderMap = configurations.get(company);
		if (senderMap == null) {
			LoggerUtils.error(LOG, "[firma:{0}, Marke:{1}]. Datei kann nicht empfangen werden, da diese Firma für Speeder nicht aktiviert wurde", company, brand);
			return;
		}

		if (!senderMap.containsKey(brand)) {
			LoggerUtils.error(LOG, "[firma:{0}, Marke:{1}]. Datei kann nicht empfangen werden, da diese Marke in dieser Firma nicht aktiviert wurde", company, brand);
			return;
		}
		
		Path dmsOutFile = null;
		boolean success = false;
		try {
			LOG.info("CDEAPPRO Datei von Speeder empfangen. Lokale Verarbeitung starten");

			// The DMS step reads the fixed name CDEAPPRO, so the file is copied under that name
			// whatever it was called on arrival.
			dmsOutFile = datenDir.resolve(FILENAME_CDEAPPRO);
			// Files.copy without options fails if the target already exists. That is why the
			// finally block removes the copy after every attempt.
			Files.copy(file, dmsOutFile);
			// success becomes true only after the COBOL load returns without an exception, and
			// only then is the input file deleted.
			cobolProxy.psaSpeeder(company, brand, DMSEXEC_LOADCDEAPPRO);
			success = true;
		} catch (CobolRuntimeException e) {
			// COBOL failures reach the file receiver as an IOException, and the input file is
			// kept.
			throw new IOException("Fehler während der Verarbeitung im DMS", e);
		} finally {
			// The copy is removed even when the COBOL step throws, so the next received file can
			// be copied in. The file passed in is kept unless the step succeeded, so it is not
			// lost when processing fails. If the copy itself failed there may be nothing to
			// delete, and the copy's error is the one that is thrown.
			if (dmsOutFile != null) {
				Files.deleteIfExists(dmsOutFile);
			}
			
			// Lösche Input Datei, wenn die COBOL-Funktion fehlerfrei war haben wir alle Daten aus ihr gelesen
			if (success) {
				Files.delete(file);
			}
		}
	}

	@Override
	public void endReceivingFiles(int company, Brand brand, String fileType) {
		// NOP
	}

	public void executeCommunicationType(char modus) throws ExecuteCommunicationTypeException   {
		// With no configuration the call returns without validating the mode or doing anything.
		if (configurations.size() == 0) {
			return;
		}
		
		// This first switch checks the mode before any work starts. Any other value, including
		// INITIALSTOCK and LOADCDEAPPRO, fails with code 3.
		switch (modus) {
			case DMSEXEC_WEEKLYSTOCKS:
				LoggerUtils.debug(LOG, "Melde wöchentliche Verbräuche (Modus DMSEXEC_WEEKLYSTOCKS)", modus);
				break;
				
			case DMSEXEC_DAILYMULTISTOCK: 
				LoggerUtils.debug(LOG, "Melde tägliche Verbräuche (Modus DAILYMULTISTOCK)", modus);
				break;
				
			case DMSEXEC_SALESOFITEMS:
				LoggerUtils.debug(LOG, "Melde Verkäufe (Modus SALESOFITEMS)", modus);
				break;
				
			default:
				throw new ExecuteCommunicationTypeException(3, "execType Parameter liegt nicht im gültigen Bereich '1 < execType < 6': "+modus);
		}
		
		try {
			// Company and brand pairs are handled one after another. Each COBOL run writes the
			// same fixed names in datenDir, so its files are sent and deleted before the next pair
			// runs. The first error ends the loop, and the remaining pairs are skipped. Companies
			// with an empty inner map do nothing.
			for (int company: configurations.keySet()) {
				Map<Brand, PSABoxSoftFileSender> senderMap = configurations.get(company);
				for (Brand brand: senderMap.keySet()) {
					PSABoxSoftFileSender sender = senderMap.get(brand);
					LOG.debug("Verarbeitung für Firma "+company+" und Hersteller "+brand);

					// Hiermit wird der Typ der Datei definiert, die an Speeder gehen soll
					String fileName1 = null;
					String fileName2 = null;
					// Picks up to two files per mode. Weekly sends STKVTEH then LIGFACTQ, daily
					// sends only STOCKMQ, and sales send VENTESQ then LIGFACTQ.
					switch (modus) {
						case DMSEXEC_WEEKLYSTOCKS: 
							LoggerUtils.info(LOG, "[firma:{0}, Marke:{1}]. Starte Verarbeitung 'wöchtenliche Meldung von stock & sales'. Zu erzeugende Dateien: STKVTEH & LIGFACTQ", company, brand);
							fileName1 = FILENAME_STKVTEH;
							fileName2 = FILENAME_LIGFACTQ;
							break;
							
						case DMSEXEC_DAILYMULTISTOCK: 
							LoggerUtils.info(LOG, "[firma:{0}, Marke:{1}]. Starte Verarbeitung 'tägliche Mehrfachmeldung'. Zu erzeugende Datei: STOCKMQ", company, brand);
							fileName1 = FILENAME_STOCKMQ;
							break;
							
						case DMSEXEC_SALESOFITEMS:
							LoggerUtils.info(LOG, "[firma:{0}, Marke:{1}]. Starte Verarbeitung 'tägliche Meldung kumulierter Umsätze (pro Teilenummer) & Rechnungspositionen'. Zu erzeugende Dateien: VENTESQ & LIGFACTQ", company, brand);
							fileName1 = FILENAME_VENTESQ;
							fileName2 = FILENAME_LIGFACTQ;
							break;
							
						default:
							throw new ExecuteCommunicationTypeException(6, "Unbekannter execType " + modus);
					}
					// The COBOL step writes this company's and brand's files into datenDir before
					// they are sent.
					cobolProxy.psaSpeeder(company, brand, modus);
					
					// currentFile records which of the two files was being sent, so the code 7
					// message names the one that failed.
					String currentFile = null;
					try {
						if (fileName1 != null) {
							currentFile = fileName1;
							transmitFile(sender, fileName1);
						}
						if (fileName2 != null) {
							currentFile = fileName2;
							transmitFile(sender, fileName2);
						}
					} catch (IOException e) {
						throw new ExecuteCommunicationTypeException(7, MessageFormat.format("Fehler während der Übergabe der Datei {0} an den Transmitter: {1}", currentFile, e.getLocalizedMessage()), e);
					}
				}
			}
		} catch (CobolRuntimeException e) {
			// Any COBOL error becomes code 5, and the message carries the COBOL status code and
			// the mode.
			throw new ExecuteCommunicationTypeException(5, MessageFormat.format("Fehler {0} während der Ausführung der Speeder-Schnittstelle. Der Exec-Modus war ''{1}'': {2}", e.getStatusCode(), modus, e.getLocalizedMessage()));
		}
	}

	private void transmitFile(PSABoxSoftFileSender transmitter, String fileName) throws IOException {
		// A missing file is not an error. STOCKMQ is skipped silently, and any other name logs a
		// warning and is skipped.
		Path fileToRead = datenDir.resolve(fileName);
		if (Files.exists(fileToRead) == false) {
			if (FILENAME_STOCKMQ.equalsIgnoreCase(fileName) == false) {
				LoggerUtils.warn(LOG, "Datei {0} wurde vom DMS nicht erzeugt.", fileName);
			}
		}
		else {
			// The send name is the DMS name plus a dot and the current time formatted by
			// DateUtils.dateTimeFormatter_yyyyMMddHHmmss.
			String sendName = fileName+"."+LocalDateTime.now().format(DateUtils.dateTimeFormatter_yyyyMMddHHmmss);
			transmitter.sendFile(sendName, fileToRead);
			// The file is deleted only after sendFile returns. If sending throws, the file stays
			// in datenDir until the next DMS run writes that name.
			Files.delete(fileToRead);
		}
	}
	
	/**
	 * Returns the internal map itself, not a copy, so callers see the state rebuilt by
	 * reApplyConfiguration, and any change they make alters it.
	 */
	public Map<Integer, Map<Brand, PSABoxSoftFileSender>> getConfigurations() {
		return configurations;
	}

	protected void sendInitialData(final int company, final Brand brand) {
		// Company and brand are checked on the caller's thread, so a rejected request never starts
		// the worker.
		Map<Brand, PSABoxSoftFileSender> senderMap = configurations.get(company);
		if (senderMap == null) {
			LoggerUtils.error(LOG, "[firma:{0}, Marke:{1}]. Initialmeldung kann nicht gestartet werden. Diese Firma wurde für Speeder nicht aktiviert", company, brand);
			return;
		}
		
		final PSABoxSoftFileSender transmitter = senderMap.get(brand);
		if (transmitter == null) {
			LoggerUtils.error(LOG, "[firma:{0}, Marke:{1}]. Initialmeldung kann nicht gestartet werden. Diese Marke wurde für diese Firma nicht aktiviert", company, brand);
			return;
		}
		
		// The collection runs on its own thread, so the caller returns at once. Results and errors
		// are only logged, never passed back.
		Thread initialDataSend = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					LoggerUtils.info(LOG, "[firma:{0}, Marke:{1}]. Sammel die Daten für die Initialmeldung an Speeder. Dies kann länger dauern", company, brand);
					cobolProxy.psaSpeeder(company, brand, DMSEXEC_INITIALSTOCK);
					LoggerUtils.info(LOG, "[firma:{0}, Marke:{1}]. Datensammlung abgeschlossen. Dateien werden an die PSABox Soft übergeben", company, brand);
					Path fileToRead1 = datenDir.resolve(FILENAME_STKVTEI);
					Path fileToRead2 = datenDir.resolve(FILENAME_LIGFACTQ);

					// Both files must exist before either is sent. If one is missing, nothing is
					// sent and any existing file stays in datenDir.
					if (Files.exists(fileToRead1) == false) {
						LoggerUtils.error(LOG, "Fehler während der Übergabe der Datei ''{0}'' an den Sender-Thread: Die Datei exisitert nicht!?", fileToRead1.toAbsolutePath().toString());
						return;
					}
	
					if (Files.exists(fileToRead2) == false) {
						LoggerUtils.error(LOG, "Fehler während der Übergabe der Datei ''{0}'' an den Sender-Thread: Die Datei exisitert nicht!?", fileToRead2.toAbsolutePath().toString());
						return;
					}

					try {
						String sendName1 = fileToRead1.getFileName().toString()+'.'+LocalDateTime.now().format(DateUtils.dateTimeFormatter_yyyyMMddHHmmss);
						String sendName2 = fileToRead2.getFileName().toString()+'.'+LocalDateTime.now().format(DateUtils.dateTimeFormatter_yyyyMMddHHmmss);
						// Both files are deleted only after both sends succeed. If the second send
						// fails, both files stay, even though the first one was already handed
						// over.
						transmitter.sendFile(sendName1, fileToRead1);
						transmitter.sendFile(sendName2, fileToRead2);

						Files.delete(fileToRead1);
						Files.delete(fileToRead2);
					} catch (IOException e) {
						LoggerUtils.error(LOG, e, "[firma:{0}, Marke:{1}]. Fehler bei der Übergabe der Initialmeldung", company, brand);
						return;
					}					
				} catch (CobolRuntimeException e) {
					LoggerUtils.error(LOG, e, "[firma:{0}, Marke:{1}]. Cobol-Fehler {2} während der Initialmeldung: {3}", company, brand, e.getStatusCode(), e.getLocalizedMessage());
				}
			}
		});
		// The thread name makes this run easy to identify in thread dumps and logs.
		initialDataSend.setName("Speeder Initialmeldung");
		initialDataSend.start();
	}	
}
