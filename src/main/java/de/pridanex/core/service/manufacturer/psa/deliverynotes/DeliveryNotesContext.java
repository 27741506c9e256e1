/*
 * Receives PSA Box Soft delivery-note files for Citroen, Peugeot and Opel per company. Each file
 * is archived in the database file server, its type-1 records are split by delivery-note number
 * into separate files in the DMS transfer directory, and logged-in employees are notified. start
 * and configChange call applyConfiguration, which unregisters every receiver through disableAll
 * and then registers this object again for each enabled company and brand; shutdown only
 * unregisters. A persisted sequencer and a last-notification time are kept per company and brand
 * in the two maps.
 */
package de.pridanex.core.service.manufacturer.psa.deliverynotes;

import de.pridanex.api.client.LoginSession;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.service.AbstractDynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.psa.PSABoxSoftFileReceiver;
import de.pridanex.core.service.manufacturer.psa.PSAService;
import de.pridanex.core.utils.PersistenceConfigurationSequencer;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;
import de.bravania.shared.db.file.DatabaseFile;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.db.file.metadata.Metadata;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.shared.service.manufacturer.psa.ConfigurationParameter;
import de.bravania.shared.utils.Sequencer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeliveryNotesContext extends AbstractDynamicSubService<PSAService>
		implements ConfigurationParameter, PSABoxSoftFileReceiver {

	private static final Logger LOG = LoggerFactory.getLogger(DeliveryNotesContext.class);

	/**
	 * The file-type code is used to register and remove receivers, to name the archived database
	 * file and as the prefix of every output file name.
	 */
	private static final String DELIVERY_NOTES_FILE_TYPE = "XQ0093";

	/**
	 * Filled by applyConfiguration and emptied by disableAll; a company appears once for each
	 * enabled brand.
	 */
	private List<Integer> activatedCompanies = new ArrayList<>();
	/**
	 * Keyed by the string company[n].<brand>.delivery-note.sequencer; getSequencer fills it on
	 * first use per key.
	 */
	private Map<String, Sequencer> sequencerMap = new HashMap<>();
	/**
	 * Maps company number to brand to the time a file last produced delivery notes; receiveFile
	 * uses it to throttle notifications.
	 */
	private Map<Integer, Map<Brand, LocalDateTime>> lastNotificationTime = new HashMap<>();

	public DeliveryNotesContext(PSAService psaService) {
		super(psaService);
	}

	@Override
	public String getSubServiceId() {
		return "DeliveryNotes";
	}

	@Override
	public void start() throws ServiceException {
		applyConfiguration();
	}

	@Override
	public void shutdown() {
		disableAll();
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		// Validation covers every company known to the DMS engine, and the three brands are
		// checked in the same way.
		List<Firma> firmen = service.getServerContext().getDmsEngine().getFirmen();

		ConfigurationChangeEntry entry = null;

		for (Firma f : firmen) {

			Brand brand = Brand.CITROEN;
			// If the new value enables the brand, its PSA Box Soft receive path must be non-empty,
			// or the entry gets an Error naming the brand and company. A disabled brand is always
			// Ok.
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].citroen.delivery-note.enabled");
			if (entry.getNewValue().getBoolean()) {
				ConfigurationChangeEntry checkPath = event.getConfigurationChangeEntry(f.getFirmenNr(),
						"company[{company}].psabox-soft.citroen.receive-path");
				if (checkPath.getNewValue().isNotEmpty()) {
					entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
				} else {
					entry.setTestResult(ConfigurationChangeEntry.Result.Error, String.format(
							"DeliveryNote für %s in Firma %d benötigt den Pfad zur PSA Box Soft dieses Herstellers", brand, f.getFirmenNr()));
				}
			} else {
				entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
			}
			
			Brand peugeotBrand = Brand.PEUGEOT;
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].peugeot.delivery-note.enabled");
			if (entry.getNewValue().getBoolean()) {
				ConfigurationChangeEntry checkPath = event.getConfigurationChangeEntry(f.getFirmenNr(),
						"company[{company}].psabox-soft.peugeot.receive-path");
				if (checkPath.getNewValue().isNotEmpty()) {
					entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
				} else {
					entry.setTestResult(ConfigurationChangeEntry.Result.Error, String.format(
							"DeliveryNote für %s in Firma %d benötigt den Pfad zur PSA Box Soft dieses Herstellers", peugeotBrand, f.getFirmenNr()));
				}
			} else {
				entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
			}
			
			Brand opelBrand = Brand.OPEL;
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].opel.delivery-note.enabled");
			if (entry.getNewValue().getBoolean()) {
				ConfigurationChangeEntry checkPath = event.getConfigurationChangeEntry(f.getFirmenNr(),
						"company[{company}].psabox-soft.opel.receive-path");
				if (checkPath.getNewValue().isNotEmpty()) {
					entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
				} else {
					entry.setTestResult(ConfigurationChangeEntry.Result.Error, String.format(
							"DeliveryNote für %s in Firma %d benötigt den Pfad zur PSA Box Soft dieses Herstellers", opelBrand, f.getFirmenNr()));
				}
			} else {
				entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
			}
			
		}

		// In a test run only the results are set; live receivers change only when isTest is false.
		if (!isTest) {
			applyConfiguration();
		}
	}

	/**
	 * Receivers are first removed and then registered again from the current configuration, so a
	 * brand that was turned off drops out. A company enabled for several brands appears once per
	 * brand in activatedCompanies.
	 */
	private synchronized void applyConfiguration() {
		// Clearing first keeps activatedCompanies from growing on repeated calls.
		disableAll();
		for (Firma firma : service.getServerContext().getDmsEngine().getFirmen()) {
			int firmNr = firma.getFirmenNr();

			if (service.getConfiguration().getBoolean(firmNr, "company[{company}].citroen.delivery-note.enabled")) {
				activatedCompanies.add(Integer.valueOf(firmNr));
				LOG.info("DeliveryNote für Firma " + firmNr + " und Marke Citroen wird aktiviert");
				service.addPSABoxSoftFileReceiver(firmNr, Brand.CITROEN, DELIVERY_NOTES_FILE_TYPE, this);
			}

			if (service.getConfiguration().getBoolean(firmNr, "company[{company}].peugeot.delivery-note.enabled")) {
				activatedCompanies.add(Integer.valueOf(firmNr));
				LOG.info("DeliveryNote für Firma " + firmNr + " und Marke Peugeot wird aktiviert");
				service.addPSABoxSoftFileReceiver(firmNr, Brand.PEUGEOT, DELIVERY_NOTES_FILE_TYPE, this);
			}

			if (service.getConfiguration().getBoolean(firmNr, "company[{company}].opel.delivery-note.enabled")) {
				activatedCompanies.add(Integer.valueOf(firmNr));
				LOG.info("DeliveryNote für Firma " + firmNr + " und Marke Opel wird aktiviert");
				service.addPSABoxSoftFileReceiver(firmNr, Brand.OPEL, DELIVERY_NOTES_FILE_TYPE, this);
			}
		}

	}

	/**
	 * All brand receivers are removed for every listed company, whichever brand was enabled.
	 */
	private synchronized void disableAll() {
		if (activatedCompanies.size() == 0) {
			return;
		}

		for (Integer integer : activatedCompanies) {
			LOG.info("DeliveryNote für Firma " + integer + " wird deaktiviert");
			service.removePSABoxSoftFileReceiver(integer, Brand.CITROEN, DELIVERY_NOTES_FILE_TYPE);
			service.removePSABoxSoftFileReceiver(integer, Brand.PEUGEOT, DELIVERY_NOTES_FILE_TYPE);
			service.removePSABoxSoftFileReceiver(integer, Brand.OPEL, DELIVERY_NOTES_FILE_TYPE);
		}
		activatedCompanies.clear();
	}

	/**
	 * No per-batch setup is needed because receiveFile handles each file completely on its own.
	 */
	@Override
	public void startReceivingFiles(int company, Brand brand, String fileType) {

	}

	@Override
	public void receiveFile(int company, Brand brand, String fileType, Path path) throws IOException {
		LoggerUtils.debug(LOG, "[firma:{0}, Marke:{1}]. Datei {2} wird zum Einspielen im DMS geprüft", company, brand,
				path.getFileName().toString());

		// erstmal als Datei in der Datenbank ablegen
		DatabaseFileServer fileServer = service.getServiceFileServer();
		// If archiving fails, the error is only logged and processing continues with dbFile null,
		// which only shows up as a null DB-File-ID in later log lines.
		DatabaseFile dbFile = null;
		try {
			dbFile = fileServer.createDatabaseFileBuilder()
					.from(path)
					.setName(DELIVERY_NOTES_FILE_TYPE)
					.setCompanyCode(company)
					.setMediaType("text/plain")
					.withMetadata(fileServer.createMetadataBuilder()
							.setDirection(Metadata.Direction.Incoming)
							.withDescription("Elektronische Lieferschein. Hersteller " + brand)
							.setInterface(Interface.ID0431)
							.setBrand(brand)
							.isTraceFile()
							.build())
					.build();
		} catch (DatabaseFileException e) {
			LOG.error("Datei konnte nicht in der Datenbank archiviert werden", e);
		}

		// Pfad zum Einspielen ins DMS ermitteln
		Path dmsImportPath = service.getServerContext()
				.getDmsEngine()
				.getTransferInterfacesPath(company)
				.resolve(brand.toString().toLowerCase())
				.resolve("lieferschein")
				.resolve("in");

		// evtl. benötigte Verzeichnisse erstellen
		try {
			// The import directory is transfer path/<brand in lower case>/lieferschein/in. If it
			// cannot be created, the exception leaves before the source file is read or deleted.
			Files.createDirectories(dmsImportPath);
		} catch (IOException e) {
			throw new IOException("Das benötigte Verzeichnis zum Bereitstellen der Datei konnte nicht erstellt werden", e);
		}

		// One sequencer is fetched per file, and every output file written for it takes the next
		// number.
		Sequencer sequencer = getSequencer(company, brand);

		try {
			// Groups lines by delivery-note number. Being a HashMap, the order in which numbers
			// are written out is unspecified.
			Map<String, List<String>> lsMap = new HashMap<>();
			try (BufferedReader in = Files.newBufferedReader(path, Charset.forName("ISO8859-15"))) {
				String line = null;
				int row = 0;
				while ((line = in.readLine()) != null) {
					row++;

					// Only lines starting with '1' are considered; empty lines and other record
					// types are skipped without logging.
					if (!line.isEmpty() && line.charAt(0) == '1') {
						// Index 330 is read next, so shorter type-1 lines are logged and skipped.
						if (line.length() < 331) {
							LoggerUtils.error(LOG,
									"[firma:{0}, Marke:{1}, DB-File-ID:{2}]. Datei {3} Zeile {4} enthält einen unbekannten Satzaufbau: Satzart == 1, aber Länge der Zeile < 332",
									company, brand, dbFile != null ? Integer.valueOf(dbFile.getId()) : null, fileType, "" + row);
							continue;
						}
						// Ist es ein Lieferschein?
						if (line.charAt(330) != '2') {
							continue;
						}

						// The number comes from indices 25 to 34, trimmed, so "  12345   " becomes
						// "12345". Lines sharing a number stay in read order.
						String lsNummer = line.substring(25, 35).trim();
						List<String> lines = lsMap.get(lsNummer);
						if (lines == null) {
							lines = new ArrayList<>();
							lsMap.put(lsNummer, lines);
						}

						lines.add(line);
					}
				}
			}

			if (!lsMap.isEmpty()) {
				LoggerUtils.info(LOG, "[firma:{0}, Marke:{1}]. Es wurden {2} neue Lieferscheine bereit gestellt", company, brand, lsMap.size());
				for (String lsNummer : lsMap.keySet()) {
					List<String> lines = lsMap.get(lsNummer);

					// The name is type_year-month-day_hour-minute_sequence_number, for example
					// XQ0093_<year>-<month>-<day>_14-05_007_12345 for sequence 7. The zero-padded
					// sequence (0 to 999) tells apart files written in the same minute.
					Path targetFile = dmsImportPath.resolve(String.format("%s_%tY-%<tm-%<td_%<tH-%<tM_%03d_%s",
							DELIVERY_NOTES_FILE_TYPE, LocalDateTime.now(), sequencer.nextSequence(), lsNummer));

					try (BufferedWriter writer = Files.newBufferedWriter(targetFile, Charset.forName("ISO8859-15"))) {
						for (String line : lines) {
							writer.write(line);
							// Output always uses CRLF line ends and the same ISO8859-15 charset as
							// the input, whatever line ends the source had.
							writer.write("\r\n");
						}
					}
					// Every split file takes the source file's modification time.
					Files.setLastModifiedTime(targetFile, Files.getLastModifiedTime(path));
				}

				// The previous time is returned and now is stored in the same step, so the check
				// compares against the call before this one. The first file for a company and
				// brand gets null and always notifies.
				LocalDateTime lastNotification = adjustLastNotificationTime(company, brand);
				// toMinutes truncates, so the gap must reach two whole minutes. For example, 90
				// seconds gives 1, which is not above 1, so nothing is sent. The stored time is
				// still refreshed, so files arriving less than two minutes apart keep suppressing
				// notifications.
				if (lastNotification == null || Duration.between(LocalDateTime.now(), lastNotification).abs().toMinutes() > 1) {
					List<LoginSession> loginSessions = service.getServerContext()
							.getClientEngine()
							.getLoginSessions(company);
					for (LoginSession loginSession : loginSessions) {
						EmployeeDto mitarbeiter = loginSession.getMitarbeiter();
						// Only sessions with an employee whose delivery-note notification flag is
						// set receive the message.
						if (mitarbeiter != null && mitarbeiter.isNotificationDeliveryNotes()) {
							service.getServerContext()
									.getClientEngine()
									.sendMessageNotification(mitarbeiter.getId(), company, null, "information", "Neuer Lieferschein (" + brand + ")",
											"Es wurde ein neuer Lieferein für den Hersteller " + brand + " zur Einspielung bereit gestellt", 0,
											true, true, false);
						}
					}
				}
			}
		} catch (IOException e) {
			// Any read or write failure is rethrown with the import path. Because this leaves the
			// method, the source file is not deleted.
			throw new IOException(String.format("Die Datei konnte nicht im Bereitstellungsverzeichnis %s erstellt werden",
					dmsImportPath.toAbsolutePath().toString()), e);
		}

		// Datei nach Verarbeitung löschen
		LoggerUtils.trace(LOG, "[firma:{0}, Marke:{1}]. Datei {2} wird nach Verarbeitung gelöscht", company, brand, path.toAbsolutePath().toString());
		try {
			// Deletion happens only after all output was written. A failed delete is only logged,
			// and the method returns normally.
			Files.delete(path);
		} catch (IOException e) {
			LoggerUtils.error(LOG, e, "[firma:{0}, Marke:{1}]. Datei {2} konnte nicht gelöscht werden", company, brand,
					path.toAbsolutePath().toString());
		}
	}

	@Override
	public void endReceivingFiles(int company, Brand brand, String fileType) {
	}

	/**
	 * Creates the sequencer on first use. The map key doubles as the settings key under which it
	 * persists, with range 0 to 999.
	 */
	private Sequencer getSequencer(int companyNr, Brand brand) {
		String key = String.format("company[%d].%s.delivery-note.sequencer", companyNr, brand.toString().toLowerCase());
		Sequencer sequencer = sequencerMap.get(key);
		if (sequencer == null) {
			sequencer = new PersistenceConfigurationSequencer(service.getSettings(), key, 0, 999);
			sequencerMap.put(key, sequencer);
		}
		return sequencer;
	}

	/**
	 * Map.put returns the value it replaced, so the caller gets the previous notification time, or
	 * null the first time.
	 */
	private LocalDateTime adjustLastNotificationTime(int companyNr, Brand brand) {
		Map<Brand, LocalDateTime> companyMap = lastNotificationTime.get(companyNr);
		if (companyMap == null) {
			companyMap = new HashMap<>();
			lastNotificationTime.put(companyNr, companyMap);
		}
		return companyMap.put(brand, LocalDateTime.now());
	}

}
