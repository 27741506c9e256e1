/*
 * Runs the PSA interface package: start schedules a file-receiver cron job, then builds five
 * sub-contexts (EDMS, Speeder, delivery notes, master data, DDC) and starts them, and shutdown
 * stops them before removing the job. configChange checks, per company and per brand (Citroen,
 * Peugeot, Opel), the optional pair of PSABox Soft send and receive folders, and then passes the
 * same event to every context. A synchronized registry maps a company, brand and file-name prefix
 * to a PSABoxSoftFileReceiver and hands out snapshot copies of itself. Senders created here copy a
 * local file into the send folder configured for their company and brand at the moment of sending.
 */
package de.pridanex.core.service.manufacturer.psa;

import de.pridanex.api.cron.CronJobData;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEntry.Result;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.psa.ddc.DDCContext;
import de.pridanex.core.service.manufacturer.psa.ddc.DDCException;
import de.pridanex.core.service.manufacturer.psa.deliverynotes.DeliveryNotesContext;
import de.pridanex.core.service.manufacturer.psa.edms.EDMSContext;
import de.pridanex.core.service.manufacturer.psa.masterdata.MasterDataContext;
import de.pridanex.core.service.manufacturer.psa.speeder.SpeederContext;
import de.renvofen.commons.Utils;
import de.lanvotix.globals.Brand;
import de.bravania.shared.service.ServiceGlobals;
import de.bravania.shared.service.manufacturer.psa.ConfigurationParameter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the five contexts and the cron job handle between start and shutdown, so the getters and
 * shutdown depend on start having run first.
 */
public class PSAService extends AbstractDynamicService implements ConfigurationParameter {
	private static final Logger LOG = LoggerFactory.getLogger(PSAService.class);
	
	public static final String SEQUENCER_NAME_SPEEDER = "psa.speeder";

	/**
	 * These stay null until start has run, so the getters below return null before that.
	 */
	private EDMSContext edmsContext;
	private SpeederContext speederContext;
	private DeliveryNotesContext deliveryNotesContext;
	private MasterDataContext masterDataContext;
	private DDCContext ddcContext;
	
	public PSAService() {
		super("M006", "Schnittstellenpaket PSA");
	}

	@Override
	public Class<? extends ServiceGlobals> getConfigurationParameterClass() {
		return ConfigurationParameter.class;
	}
	
	@Override
	public void start() throws ServiceException {
		try {
			// Quartz cron: second 0, every 15 minutes from minute 0, hours 7 to 20, Monday to
			// Friday, so the first run is at 7:00 and the last at 20:45. A scheduling failure
			// aborts start before any context is created.
			this.psaBoxSoftJob = serverContext.getCronEngine().addQuarzCronJobFlex(FileReceiverJob.class, "0 0/15 7-20 ? * MON-FRI");
		} catch (SchedulerException e) {
			throw new ServiceException(e);
		}
		
		try {
			// All five contexts are built before any is started, so a DDCException during
			// construction leaves every context unstarted; only that exception is wrapped here.
			this.edmsContext = new EDMSContext(this);
			this.speederContext = new SpeederContext(this);
			this.deliveryNotesContext = new DeliveryNotesContext(this);
			this.masterDataContext = new MasterDataContext(this);
			this.ddcContext = new DDCContext(this);
		} catch (DDCException e) {
			throw new ServiceException("Fehler beim Initialisieren der DDC-Schnittstelle", e);
		}
		
		// Contexts are started in a fixed order, and shutdown stops them in the same order.
		this.edmsContext.start();
		this.speederContext.start();
		this.deliveryNotesContext.start();
		this.masterDataContext.start();
		this.ddcContext.start();
	}
	
	@Override
	public void shutdown() {
		this.edmsContext.shutdown();
		this.speederContext.shutdown();
		this.deliveryNotesContext.shutdown();
		this.masterDataContext.shutdown();
		this.ddcContext.shutdown();
		
		try {
			// A failure to remove the job is only logged, so shutdown finishes without throwing.
			serverContext.getCronEngine().removeCronJob(this.psaBoxSoftJob);
		} catch (SchedulerException e) {
			LOG.error("Konnte den PSABoxSoftJob nicht entfernen", e);
		}
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		// Shared by all companies and brands in this call, so each folder may appear once in
		// total. For example, if company 1's Citroen send folder equals company 2's Peugeot
		// receive folder, the one checked later gets the "already used" error.
		Set<Path> validPSABoxPaths = new HashSet<Path>();
		
		List<Firma> firmen = serverContext.getDmsEngine().getFirmen();
		ConfigurationChangeEntry entry = null;
		for (Firma f : firmen) {
			// Dealer number, geosite code and hc are not checked and are always marked Ok.
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].citroen.dealer-number");
			entry.setTestResult(Result.Ok);
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].citroen.geosite-code");
			entry.setTestResult(Result.Ok);
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].citroen.hc");
			entry.setTestResult(Result.Ok);
			
			boolean sendPathCitroen = false;
			boolean receivePathCitroen = false;
			
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].psabox-soft.citroen.send-path");
			String pathStringCitroen = entry.getNewValue().getString();
			// A null value means the folder is unset; it is accepted and does not count towards
			// the send/receive pair.
			if (pathStringCitroen != null) {
				try {
					// Any IOException from the check (missing, not a directory, inside the DMS
					// base path) becomes the entry's error message.
					Path path = checkPSABoxSoftPath(pathStringCitroen);
					if (!validPSABoxPaths.contains(path)) {
						validPSABoxPaths.add(path);
						entry.setTestResult(Result.Ok);
						sendPathCitroen = true;
					} else {
						entry.setTestResult(Result.Error, "Die angegebene PSABox Soft wurde bereits an anderer Stelle verwendet");
					}
				} catch (IOException e) {
					entry.setTestResult(Result.Error, e.getLocalizedMessage());
				}
			} else {
				entry.setTestResult(Result.Ok);
			}
			
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].psabox-soft.citroen.receive-path");
			pathStringCitroen = entry.getNewValue().getString();
			if (pathStringCitroen != null) {
				try {
					Path path = checkPSABoxSoftPath(pathStringCitroen);
					if (!validPSABoxPaths.contains(path)) {
						validPSABoxPaths.add(path);
						entry.setTestResult(Result.Ok);
						receivePathCitroen = true;
					} else {
						entry.setTestResult(Result.Error, "Die angegebene PSABox Soft wurde bereits an anderer Stelle verwendet");
					}
				} catch (IOException e) {
					entry.setTestResult(Result.Error, e.getLocalizedMessage());
				}
			} else {
				entry.setTestResult(Result.Ok);
			}
			
			// send and receive folder are only valid as a pair
			if (sendPathCitroen ^ receivePathCitroen) {
				entry.setTestResult(Result.Error, "Es muss sowohl der Sende-, als auch der Empfangsordner angegeben sein");
			}
			
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].peugeot.dealer-number");
			entry.setTestResult(Result.Ok);
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].peugeot.geosite-code");
			entry.setTestResult(Result.Ok);
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].peugeot.hc");
			entry.setTestResult(Result.Ok);
			
			boolean sendPathPeugeot = false;
			boolean receivePathPeugeot = false;
			
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].psabox-soft.peugeot.send-path");
			String pathStringPeugeot = entry.getNewValue().getString();
			if (pathStringPeugeot != null) {
				try {
					Path path = checkPSABoxSoftPath(pathStringPeugeot);
					if (!validPSABoxPaths.contains(path)) {
						validPSABoxPaths.add(path);
						entry.setTestResult(Result.Ok);
						sendPathPeugeot = true;
					} else {
						entry.setTestResult(Result.Error, "Die angegebene PSABox Soft wurde bereits an anderer Stelle verwendet");
					}
				} catch (IOException e) {
					entry.setTestResult(Result.Error, e.getLocalizedMessage());
				}
			} else {
				entry.setTestResult(Result.Ok);
			}
			
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].psabox-soft.peugeot.receive-path");
			pathStringPeugeot = entry.getNewValue().getString();
			if (pathStringPeugeot != null) {
				try {
					Path path = checkPSABoxSoftPath(pathStringPeugeot);
					if (!validPSABoxPaths.contains(path)) {
						validPSABoxPaths.add(path);
						entry.setTestResult(Result.Ok);
						receivePathPeugeot = true;
					} else {
						entry.setTestResult(Result.Error, "Die angegebene PSABox Soft wurde bereits an anderer Stelle verwendet");
					}
				} catch (IOException e) {
					entry.setTestResult(Result.Error, e.getLocalizedMessage());
				}
			} else {
				entry.setTestResult(Result.Ok);
			}
			
			// Same pair rule as for Citroen, applied to the Peugeot receive-path entry.
			if (sendPathPeugeot ^ receivePathPeugeot) {
				entry.setTestResult(Result.Error, "Es muss sowohl der Sende-, als auch der Empfangsordner angegeben sein");
			}
			
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].opel.dealer-number");
			entry.setTestResult(Result.Ok);
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].opel.geosite-code");
			entry.setTestResult(Result.Ok);
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].opel.hc");
			entry.setTestResult(Result.Ok);

			boolean sendPathOpel = false;
			boolean receivePathOpel = false;
			
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].psabox-soft.opel.send-path");
			String pathStringOpel = entry.getNewValue().getString();
			if (pathStringOpel != null) {
				try {
					Path path = checkPSABoxSoftPath(pathStringOpel);
					if (!validPSABoxPaths.contains(path)) {
						validPSABoxPaths.add(path);
						entry.setTestResult(Result.Ok);
						sendPathOpel = true;
					} else {
						entry.setTestResult(Result.Error, "Die angegebene PSABox Soft wurde bereits an anderer Stelle verwendet");
					}
				} catch (IOException e) {
					entry.setTestResult(Result.Error, e.getLocalizedMessage());
				}
			} else {
				entry.setTestResult(Result.Ok);
			}
			
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].psabox-soft.opel.receive-path");
			pathStringOpel = entry.getNewValue().getString();
			if (pathStringOpel != null) {
				try {
					Path path = checkPSABoxSoftPath(pathStringOpel);
					if (!validPSABoxPaths.contains(path)) {
						validPSABoxPaths.add(path);
						entry.setTestResult(Result.Ok);
						receivePathOpel = true;
					} else {
						entry.setTestResult(Result.Error, "Die angegebene PSABox Soft wurde bereits an anderer Stelle verwendet");
					}
				} catch (IOException e) {
					entry.setTestResult(Result.Error, e.getLocalizedMessage());
				}
			} else {
				entry.setTestResult(Result.Ok);
			}
			
			// Same pair rule, applied to the Opel receive-path entry.
			if (sendPathOpel ^ receivePathOpel) {
				entry.setTestResult(Result.Error, "Es muss sowohl der Sende-, als auch der Empfangsordner angegeben sein");
			}
		}
		
		// The contexts get the event only after the PSABox Soft entries here have been marked, and
		// they always get it, even if errors were recorded above.
		this.edmsContext.configChange(event, isTest);
		this.speederContext.configChange(event, isTest);
		this.deliveryNotesContext.configChange(event, isTest);
		this.masterDataContext.configChange(event, isTest);
		this.ddcContext.configChange(event, isTest);
	}
	
	/**
	 * Set by start and used by shutdown to remove the scheduled job.
	 */
	private CronJobData psaBoxSoftJob;
	
	/**
	 * Record equality uses all three components, so a receiver can only be found or removed with
	 * the exact prefix, including its case.
	 */
	record CompanyBrandFilePrefix(int company, Brand brand, String fileNamePrefix) {}
	
	/**
	 * Read and written only through synchronized methods of this service.
	 */
	private Map<CompanyBrandFilePrefix, PSABoxSoftFileReceiver> fileReciever = new HashMap<>();
	
	/**
	 * Rejects a prefix that overlaps, case-insensitively, any existing prefix of the same company
	 * and brand. "ABC" against "abcd" is rejected because "abcd" starts with "abc", while "ABC"
	 * against "ABD" is accepted. An identical prefix also counts as overlapping, so put never
	 * replaces an existing receiver. Other companies or brands are never compared.
	 */
	public synchronized void addPSABoxSoftFileReceiver(int company, Brand brand, String fileNamePrefix, PSABoxSoftFileReceiver receiver) {
		// prefixes of the same company and brand must not overlap, otherwise a file would match several receivers
		for (CompanyBrandFilePrefix key : fileReciever.keySet()) {
			if (key.company() == company && key.brand() == brand) {
				String f1 = key.fileNamePrefix().toLowerCase();
				String f2 = fileNamePrefix.toLowerCase();
				if (!f1.startsWith(f2) && !f2.startsWith(f1)) {
					continue;
				}
				throw new IllegalArgumentException("Dateinamenpr\u00e4fix " + fileNamePrefix + " \u00fcberschneidet sich mit dem Receiver f\u00fcr " + key.fileNamePrefix());
			}
		}
		CompanyBrandFilePrefix receiverKey = new CompanyBrandFilePrefix(company, brand, fileNamePrefix);
		fileReciever.put(receiverKey, receiver);
	}

	/**
	 * No configuration is read or checked here; the folders are looked up again on every sendFile
	 * call, so a sender picks up later configuration changes.
	 */
	public PSABoxSoftFileSender getPSABoxSoftFileSender(int company, Brand brand) throws IOException {
		return new PSABoxSoftFileSenderImpl(company, brand);
	}
	
	/**
	 * The lookup is exact and case-sensitive, unlike the overlap check in
	 * addPSABoxSoftFileReceiver; an unknown key leaves the map unchanged.
	 */
	public synchronized void removePSABoxSoftFileReceiver(int company, Brand brand, String fileType) {
		CompanyBrandFilePrefix receiverKey = new CompanyBrandFilePrefix(company, brand, fileType);
		fileReciever.remove(receiverKey);
	}
	
	/**
	 * The copy is taken under the lock, so callers can iterate it without holding the lock, but
	 * receivers added or removed later are not reflected in it.
	 */
	protected synchronized Map<CompanyBrandFilePrefix, PSABoxSoftFileReceiver> getPSABoxSoftFileReceiver() {
		return Collections.unmodifiableMap(new HashMap<>(fileReciever));
	}
	
	/**
	 * Reads configuration through the enclosing service, so it only works while bound to that
	 * instance.
	 */
	class PSABoxSoftFileSenderImpl implements PSABoxSoftFileSender {
		private int company;
		private Brand brand;
		
		public PSABoxSoftFileSenderImpl(int company, Brand brand) {
			this.company = company;
			this.brand = brand;
		}

		@Override
		public void sendFile(String name, Path path) throws IOException {
			String psaBoxSoftSendPathString = null;
			String psaBoxSoftReceivePathString = null;
			// Both folders are read, although only the send folder is used below; for any brand
			// other than the three handled here, nothing is sent.
			switch (this.brand) {
			case CITROEN:
				psaBoxSoftSendPathString = configuration.getString(company, "company[{company}].psabox-soft.citroen.send-path");
				psaBoxSoftReceivePathString = configuration.getString(company, "company[{company}].psabox-soft.citroen.receive-path");
				break;
			case PEUGEOT:
				psaBoxSoftSendPathString = configuration.getString(company, "company[{company}].psabox-soft.peugeot.send-path");
				psaBoxSoftReceivePathString = configuration.getString(company, "company[{company}].psabox-soft.peugeot.receive-path");
				break;
			case OPEL:
				psaBoxSoftSendPathString = configuration.getString(company, "company[{company}].psabox-soft.opel.send-path");
				psaBoxSoftReceivePathString = configuration.getString(company, "company[{company}].psabox-soft.opel.receive-path");
				break;
			default:
				throw new IOException("Unbekannter Hersteller: " + this.brand);
			}
			
			// Fails when Utils.ensureNotEmpty reports false for the send and receive folder pair,
			// as after the configuration has been cleared since this sender was created.
			if (Utils.ensureNotEmpty(psaBoxSoftSendPathString, psaBoxSoftReceivePathString) == false) {
				throw new IOException("Der Pfad zur PSABox ist zwischenzeitlich invalide geworden. Bitte ein neues PSABoxSoftFileSender Objekt beziehen");
			}
			
			// The send folder is checked again here because it may have been deleted or replaced
			// after configChange accepted it.
			Path psaboxPathSend = Paths.get(psaBoxSoftSendPathString);
			if (Files.exists(psaboxPathSend) == false) {
				throw new IOException("Der SEND-Pfad existiert nicht");
			} else if (Files.isDirectory(psaboxPathSend) == false) {
				throw new IOException("Der SEND-Pfad ist kein Verzeichnis");
			}
			
			if (Files.exists(path) == false) {
				throw new IOException(String.format("Die angegebene Datei existiert nicht: %s", path.toAbsolutePath().toString()));
			} else if (Files.isRegularFile(path) == false) {
				throw new IOException(String.format("Die angegebene Datei ist keine reguläre Datei: %s", path.toAbsolutePath().toString()));
			}
			
			// Files.copy without options throws FileAlreadyExistsException if the target exists,
			// so a name already in the send folder fails instead of being overwritten. Any copy
			// failure is rethrown with both absolute paths and the cause.
			Path destPath = psaboxPathSend.resolve(name);
			try {
				Files.copy(path, destPath);
			} catch (IOException e) {
				throw new IOException(String.format("Fehler beim kopieren von %s nach %s", path.toAbsolutePath().toString(), destPath.toAbsolutePath().toString()), e);
			}
		}
		
	}
	
	/**
	 * Checks run in order (exists, is a directory, lies outside the DMS base path) and the first
	 * failure decides the message. Path.startsWith compares whole name elements, so with base
	 * /data/dms the folder /data/dms/in is rejected but /data/dms2 is accepted.
	 */
	private Path checkPSABoxSoftPath(String pathString) throws IOException {
		Path path = Paths.get(pathString);
		if (Files.exists(path) == false) {
			throw new IOException("Der angegebene Pfad existiert nicht");
		} else if (Files.isDirectory(path) == false) {
			throw new IOException("Der angegebene Pfad ist kein Verzeichnis");
		} else if (path.startsWith(serverContext.getDmsEngine().getBasePath()) == true) {
			throw new IOException("Der angegebene Pfad liegt innerhalb des DMS-Pfads");
		} else {
			return path;
		}
	}
	
	/**
	 * Returns null until start has created the context; the same holds for the other context
	 * getters below.
	 */
	public EDMSContext getEdmsContext() {
		return edmsContext;
	}

	public SpeederContext getSpeederContext() {
		return speederContext;
	}

	public DeliveryNotesContext getDeliveryNotesContext() {
		return deliveryNotesContext;
	}

	public MasterDataContext getMasterDataContext() {
		return masterDataContext;
	}
	
	public DDCContext getDdcContext() {
		return ddcContext;
	}

}
