/*
 * Runs the vehicle order information exchange for each company in two phases, driven by a
 * scheduled job. The first phase asks the pull-notification endpoint which orbit numbers are
 * waiting, downloads them as a ZIP, stores the extracted JSON in the file store and records it in
 * table ford_voi. The second phase hands undelivered ford_voi rows to the DMS, oldest first. start
 * registers the cron job and shutdown removes it, and the bearer token requestor chosen in the
 * constructor serves both HTTP calls of every download round. configChange checks that each
 * company enabling the feature also has a dealer number.
 */
package de.pridanex.core.service.manufacturer.ford.voi;

import de.pridanex.api.cron.CronJobData;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.auth.BearerToken;
import de.pridanex.core.auth.BearerTokenException;
import de.pridanex.core.auth.BearerTokenRequestor;
import de.pridanex.core.auth.MicrosoftAzureBearerTokenRequestor;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.db.SQLUtils;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.httpserver.RequestWithTimeouts;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.service.AbstractDynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.pridanex.core.statics.Environment;
import de.pridanex.core.utils.Utils;
import de.renvofen.commons.DateUtils;
import de.renvofen.commons.FileUtils;
import de.renvofen.commons.JSONUtils;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;
import de.bravania.shared.db.file.DatabaseFile;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.db.file.metadata.Metadata;

import jakarta.mail.internet.ContentDisposition;
import jakarta.mail.internet.ParseException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.hc.client5.http.fluent.Content;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VOIContext extends AbstractDynamicSubService<FordService> {
	private static final Logger LOG = LoggerFactory.getLogger(VOIContext.class);

	/**
	 * Handle returned by the cron engine in start; shutdown needs it to unregister exactly this
	 * job and clears it afterwards.
	 */
	private CronJobData cronJobData;

	/**
	 * Supplies the bearer tokens for both outbound API calls; test and production credentials are
	 * chosen once, at construction, from Environment.IS_TEST_ENVIRONMENT.
	 */
	private BearerTokenRequestor bearerTokenRequestor;

	public VOIContext(FordService fordService) {
		super(fordService);

		if (Environment.IS_TEST_ENVIRONMENT) {
			bearerTokenRequestor = new MicrosoftAzureBearerTokenRequestor("<TENANT_ID>",
					"<TEST_API_ID>/.default",
					"<TEST_CLIENT_ID>",
					"<TEST_CLIENT_SECRET>");
		} else {
			bearerTokenRequestor = new MicrosoftAzureBearerTokenRequestor("<TENANT_ID>",
					"<PROD_API_ID>/.default",
					"<PROD_CLIENT_ID>",
					"<PROD_CLIENT_SECRET>");
		}
	}

	@Override
	public void start() throws ServiceException {
		try {
			// Schedules VOICronJob with its CRON_SCHEDULE; the returned handle is kept so shutdown
			// can remove it.
			this.cronJobData = service.getServerContext().getCronEngine().addQuarzCronJobFlex(VOICronJob.class, VOICronJob.CRON_SCHEDULE);
		}
		catch (SchedulerException e) {
			throw new ServiceException("Fehler bei der Einstellung des Cronjobs", e);
		}
	}

	@Override
    public void shutdown() {
		try {
			// A scheduler failure is only logged, so shutdown never throws; in that case the
			// assignment below is skipped and the handle stays set.
			service.getServerContext().getCronEngine().removeCronJob(cronJobData);
			cronJobData = null;
		}
		catch (SchedulerException e) {
			LOG.error("Fehler beim Entfernen des CronJobs", e);
		}
	}

	@Override
	public String getSubServiceId() {
		return "VOI";
	}

	@Override
    public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		List<Firma> firmen = this.service.getServerContext().getDmsEngine().getFirmen();
		ConfigurationChangeEntry entry = null;

		// Only the enable entry of each company receives a test result: an enabled company with an
		// empty dealer number yields Error, every other case Ok. For example, company 3 enabled
		// without a dealer number gives an Error message naming company 3.
		for (Firma f : firmen) {
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].voi.enable");

			if (entry.getNewValue().getBoolean()) {
				ConfigurationChangeEntry checkParam = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].dealer-number");

				if (!checkParam.getNewValue().isNotEmpty()) {
					entry.setTestResult(ConfigurationChangeEntry.Result.Error, "VehicleOrderInfo in Firma " + f.getFirmenNr() + " benötigt die Händlernummer");
				}
				else {
					entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
				}
			}
			else {
				entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
			}
		}
	}

	/**
	 * Makes two passes over the company configurations: all downloads first, then all DMS imports,
	 * so data fetched in this run can be imported in the same run. Failures of one company are
	 * logged and the other companies continue. A token failure ends the download pass for all
	 * remaining companies, but the import pass still runs on rows stored earlier.
	 */
	protected void executeRegularlyCron() {
		{
			List<CompanyConfiguration> companyConfigurations = service.getCompanyConfigurations();

			// Suchen auf Ford nach VOI-Nummern
			try {
				for (CompanyConfiguration companyConfiguration : companyConfigurations) {
					if (companyConfiguration.isVoiEnabled()) {
						int companyNumber = companyConfiguration.getFirma().getFirmenNr();
						String dealerNumber = companyConfiguration.getDealerNumber();

						// Companies without a dealer number are skipped in both passes and logged
						// again on every run.
						if (dealerNumber == null) {
							LoggerUtils.error(LOG, "[Firma:{0}, HändlerNummer:{1}] Es kann keine VOI-Kommunikation durchgeführt werden. " +
									"Es wurde noch keine Händlernummer eingestellt!", companyNumber, dealerNumber);

							continue;
						}

						try {
							requestVOIFromFord(companyNumber, dealerNumber, companyConfiguration.getSiteCode());
						}
						catch (VOIException | IOException | RuntimeException e) {
							LoggerUtils.error(LOG, e, "[Firma:{0}, HändlerNummer:{1}] Fehler während der Abfrage nach neuen Orbit-Nummern",
									companyNumber, dealerNumber);
						}
					}
				}
			}
			catch (BearerTokenException e) {
				LoggerUtils.error(LOG, e, "Fehler beim Bezug des Bearer-Token");
			}

			// Einspielen der in der DB gespeicherten VOI-Daten in das DMS
			for (CompanyConfiguration companyConfiguration : companyConfigurations) {
				if (companyConfiguration.isVoiEnabled()) {
					int companyNumber = companyConfiguration.getFirma().getFirmenNr();
					String dealerNumber = companyConfiguration.getDealerNumber();

					if (dealerNumber == null) {
						LoggerUtils.error(LOG, "[Firma:{0}, HändlerNummer:{1}] Es kann keine VOI-Kommunikation durchgeführt werden. " +
								"Es wurde noch keine Händlernummer eingestellt!", companyNumber, dealerNumber);

						continue;
					}

					try {
						importVOIDataIntoDMS(companyNumber, dealerNumber);
					}
					catch (VOIException | RuntimeException e) {
						LoggerUtils.error(LOG, e, "[Firma:{0}, HändlerNummer:{1}] Fehler während der Einspielung von VOI-Daten in das DMS", companyNumber, dealerNumber);
					}
				}
			}
		}
	}

	/**
	 * Requests a fresh token, then asks the pull-notification API which orbit numbers are pending.
	 * If there are any, a second request that echoes the received context array downloads them.
	 * The raw pull response and the ZIP are stored as trace files under one shared process id. The
	 * JSON extracted from the ZIP is stored as a file, and its id is inserted into ford_voi
	 * together with the context as jsonb. Nothing is stored when the context array is missing or
	 * empty.
	 */
	private void requestVOIFromFord(int companyNumber, String dealerNumber, String siteCode) throws BearerTokenException, IOException, VOIException {
		LoggerUtils.debug(LOG, "[Firma:{0}, HändlerNummer:{1}] Starte Prüfung auf zum Downoad bereit stehende VOI-Daten bei Ford", companyNumber, dealerNumber);

		DatabaseFileServer fs = this.service.getServiceFileServer();

		BearerToken token = bearerTokenRequestor.requestBearerToken();

		String resource = "urn:Ford/EU/Ecommerce/OrderStatus/V1";
		String senderType = "DLR";
		// The market is the first three characters of the site code, so "ABC123" gives "ABC"; a
		// shorter site code throws StringIndexOutOfBoundsException.
		String market = siteCode.substring(0, 3);

		// The system property ford.voi.pull-notification.url overrides the endpoint; without it,
		// the default depends on the test flag.
		ClassicHttpResponse response = (ClassicHttpResponse)RequestWithTimeouts.post(
				Environment.IS_TEST_ENVIRONMENT
						? System.getProperty("ford.voi.pull-notification.url", "https://api-qat.mss.ford.com/api/euoutbound/pullNotification")
						: System.getProperty("ford.voi.pull-notification.url", "https://api.mss.ford.com/api/euoutbound/pullNotification"))
				.body(new StringEntity(new JSONObject()
						.put("siteCode", siteCode)
						.put("resource", resource)
						.put("senderId", dealerNumber)
						.put("senderType", senderType)
						.put("market", market)
						.toString()))
				.addHeader("Content-Type", "application/json")
				.addHeader("Authorization", "Bearer " + token.getToken())
				.execute()
				.returnResponse();

		int statusCode = response.getCode();
		HttpEntity entity = response.getEntity();

		// The body is read fully before the status check so that an error response's text can go
		// into the exception message.
		Content content = new Content(
				EntityUtils.toByteArray(entity),
				ContentType.parse(entity.getContentType()));

		String detailedResponse = content.asString();

		if (statusCode != HttpStatus.SC_OK) {
			throw new VOIException(String.format("Bei der Abfrage der pullNotification-API für Dealer %s kam es zum nachfolgenden Fehler: %s",
					dealerNumber, detailedResponse));
		}

		JSONObject result = new JSONObject(detailedResponse);
		JSONArray context = JSONUtils.getJSONArrayOrNull(result, "context");

		// Each context entry must carry an orbitNumber string; getString below throws a
		// JSONException, which is a runtime exception, if one lacks it.
		if (context != null && context.length() > 0) {
			int processId = -1;

			try {
				// This process id links the pull response, the ZIP and the extracted JSON in the
				// file store.
				processId = fs.getNextGlobalUniqueProcessId();

				fs.createDatabaseFileBuilder()
						.from(detailedResponse)
						.setCompanyCode(companyNumber)
						.setMediaType("text/json")
						.setName("pullNotificationResponse.json")
						.withMetadata(fs.createMetadataBuilder()
								.setDirection(Metadata.Direction.Incoming)
								.setProcessId(processId)
								.withDescription(String.format("Response auf die Abfrage der pullNotification-API für Dealer %s", dealerNumber))
								.setBrand(Brand.FORD)
								.setInterface(Interface.ID0436)
								.isTraceFile()
								.build())
						.build();
			}
			catch (DatabaseFileException e) {
				throw new VOIException("Beim Speichern der Rückmeldung der pullNotification-API kam es zu einer Ausnahme", e);
			}

			List<String> orbitNumbers = new ArrayList<>();

			for (int i = 0; i < context.length(); i++) {
				JSONObject c = context.getJSONObject(i);
				orbitNumbers.add(c.getString("orbitNumber"));
			}

			LoggerUtils.info(LOG, "[Firma:{0}, HändlerNummer:{1}] Folgende OrbitNumber stehen zum Empfang bereit: {2}",
					companyNumber, siteCode, Utils.joinArray(", ", orbitNumbers));

			// Jetzt die eigentliche Abfrage der im Pool bereitstehenden OrbitNumbers
			try (Connection c = service.getServerContext().getDatabaseEngine().getConnection()) {
				// The context array from the pull response is sent back unchanged, so exactly the
				// announced orbit numbers are requested. messageId is random per request, and
				// transmitTime is the current local time formatted with its zone offset.
				response = (ClassicHttpResponse)RequestWithTimeouts.post(
						Environment.IS_TEST_ENVIRONMENT
								? System.getProperty("ford.voi.order-status.url", "https://api-qat.mss.ford.com/api/euoutbound/newOrderStatusZip")
								: System.getProperty("ford.voi.order-status.url", "https://api.mss.ford.com/api/euoutbound/newOrderStatusZip"))
						.body(new StringEntity(new JSONObject()
								.put("applicationName", "KFZ3000")
								.put("messageId", UUID.randomUUID().toString())
								.put("transmitTime", DateUtils.asZonedDateTime(LocalDateTime.now()).format(DateUtils.dateTimeFormatter_yyyy_MM_dd_T_HH_mm_ssX))
								.put("siteCode", siteCode)
								.put("country", market)
								.put("dealerId", dealerNumber)
								.put("resource", "urn:Ford/EU/Ecommerce/OrderStatus/V1")
								.put("context", context)
								.toString()))
						.addHeader("Content-Type", "application/json")
						.addHeader("Authorization", "Bearer " + token.getToken())
						.execute()
						.returnResponse();

				statusCode = response.getCode();
				entity = response.getEntity();

				content = new Content(
						EntityUtils.toByteArray(entity),
						ContentType.parse(entity.getContentType()));

				detailedResponse = content.asString();

				if (statusCode != HttpStatus.SC_OK) {
					throw new VOIException(String.format("Bei der Abfrage der vehicleOrderInfo-API für Dealer %s kam es zum nachfolgenden Fehler: %s",
							dealerNumber, detailedResponse));
				}

				// Fallback name, used when the response carries no usable content-disposition
				// filename.
				String filename = "ford.zip";

				// Dateinamen ermitteln
				{
					Header header = response.getFirstHeader("content-disposition");

					if (header != null) {
						try {
							ContentDisposition contentDisposition = new ContentDisposition(header.getValue());
							String filenameParam = contentDisposition.getParameter("filename");

							if (filenameParam != null) {
								// Nur den reinen Dateinamen verwenden, keine Pfadanteile
								Path filenamePath = Path.of(filenameParam).getFileName();

								if (filenamePath != null) {
									filename = filenamePath.toString();
								}
							}
						}
						catch (ParseException e) {
							// A malformed header is only logged, and the fallback name is kept.
							LOG.error("Fehler beim Auslesen des content-disposition: " + header.getValue(), e);
						}
					}
				}

				Path outputZIPFile = service.getServiceContext().getTempDirectory().toPath().resolve(filename);
				// The archive must contain a file whose name is
				// FileUtils.getFilenameWithoutExtension of the ZIP name plus "_" and the market,
				// both in the temp directory.
				Path outputJSONFile = service.getServiceContext().getTempDirectory().toPath().resolve(FileUtils.getFilenameWithoutExtension(outputZIPFile) + "_" + market);

				try {
					// Trotz temporärer Datei wird diese hinterher noch gelöscht!
					try (InputStream in = new BufferedInputStream(response.getEntity().getContent());
						 OutputStream out = new BufferedOutputStream(Files.newOutputStream(outputZIPFile))) {
						IOUtils.copy(in, out);
					}

					// Die Antwort (die ZIP-Datei, die ja zunächst temporär in Dateisystem landet) in der DB speichern für Trace-Zwecke
					try {
						fs.createDatabaseFileBuilder()
								.from(outputZIPFile)
								.setCompanyCode(companyNumber)
								.setMediaType("application/zip")
								.withMetadata(fs.createMetadataBuilder()
										.setDirection(Metadata.Direction.Incoming)
										.setProcessId(processId)
										.withDescription(String.format("Antwort-ZIP-Datei auf die angefragten OrbitNumbers: %s", Utils.joinArray(", ", orbitNumbers)))
										.setBrand(Brand.FORD)
										.setInterface(Interface.ID0436)
										.isTraceFile()
										.build())
								.build();
					}
					catch (DatabaseFileException e) {
						throw new VOIException("Beim Speichern der Antwort der vehicleOrderInfo-API kam es zu einer Ausnahme", e);
					}

					// Extracts into the same temp directory where outputJSONFile is expected.
					Utils.extractArchive(outputZIPFile.toFile(), service.getServiceContext().getTempDirectory());

					// Only this one extracted file is consumed; if it is absent, the company's run
					// fails before any row is inserted.
					if (!Files.exists(outputJSONFile)) {
						throw new VOIException(String.format("Die herunter geladene ZIP-Datei %s enthielt nicht die erwartete Datei %s",
								outputZIPFile.getFileName().toString(), outputJSONFile.getFileName().toString()));
					}

					// Die erhaltene JSON-Datei in der Datenbank ablegen und deren ID in der Tabelle speichern
					try {
						// Stored with direction Local and without the trace flag, unlike the two
						// incoming files; the import pass loads it back by this id.
						DatabaseFile file = fs.createDatabaseFileBuilder()
								.from(outputJSONFile)
								.setCompanyCode(companyNumber)
								.setMediaType("text/json")
								.withMetadata(fs.createMetadataBuilder()
										.setDirection(Metadata.Direction.Local)
										.setProcessId(processId)
										.withDescription(String.format("JSON-Datei mit OrbitNumbers zum Einspielen im DMS"))
										.setBrand(Brand.FORD)
										.setInterface(Interface.ID0436)
										.build())
								.build();

						// dms_deliver_time is not set here; importVOIDataIntoDMS picks up rows in
						// which it is null.
						String sql = "INSERT INTO ford_voi (company_number, json_data_file_id, orbit_numbers, receive_time) VALUES(?, ?, ?, NOW())";

						try (PreparedStatement ps = c.prepareStatement(sql)) {
							int col = 1;
							ps.setInt(col++, companyNumber);
							ps.setInt(col++, file.getId());
							SQLUtils.setValue(ps, col++, context.toString(), "jsonb");

							ps.executeUpdate();
						}
					}
					catch (DatabaseFileException e) {
						throw new VOIException(String.format("Fehler beim Speichern der Datei %s in der Datenbank für den späteren Import in das DMs",
								outputJSONFile.getFileName().toString()), e);
					}
				}
				finally {
					// Each delete has its own try, so a failure on the ZIP does not keep the JSON
					// file from being deleted; if extraction never produced the JSON file, its
					// delete throws and is only logged.
					try {
						// Hinterher immer löschen (es könnte schief gelaufen sein, da darf die Datei ja nicht ewig im Dateisystem liegen bleiben)
						Files.delete(outputZIPFile);
					}
					catch (Exception e) {
						LOG.error(String.format("Konnte die temporäre Datei %s nicht löschen", outputZIPFile.toAbsolutePath().toString()), e);
					}

					try {
						// Hinterher immer löschen (es könnte schief gelaufen sein, da darf die Datei ja nicht ewig im Dateisystem liegen bleiben)
						Files.delete(outputJSONFile);
					}
					catch (Exception e) {
						LOG.error(String.format("Konnte die temporäre Datei %s nicht löschen", outputJSONFile.toAbsolutePath().toString()), e);
					}
				}

				// Commits the insert only after cleanup; any exception above skips this commit.
				c.commit();
			}
			catch (SQLException e) {
				throw new VOIException(String.format("[Firma:%d, HändlerNummer:%s] Fehler bei der Datenbankverarbeitung", companyNumber, dealerNumber), e);
			}
		}
		else {
			LoggerUtils.trace(LOG, "[Firma:{0}, HändlerNummer:{1}] Keine neuen OrbitNumber zum Download vorhanden", companyNumber, dealerNumber);
		}
	}

	/**
	 * Reads the company's pending ford_voi rows, oldest first, with row locks. For each row it
	 * rechecks that the row is still pending, downloads the JSON file into the DMS temp path,
	 * re-encodes it, passes the file name to the DMS proxy, marks the stored file for auto-delete,
	 * sets dms_deliver_time and commits. Any failure ends processing for the remaining rows of
	 * this company; rows committed before it stay delivered, and the failing row gets no
	 * dms_deliver_time.
	 */
	private void importVOIDataIntoDMS(int companyNumber, String dealerNumber) throws VOIException {
		LoggerUtils.debug(LOG, "[Firma:{0}, HändlerNummer:{1}] Starte Prüfung auf Daten die zum Einspielen in das DMS bereit stehen", companyNumber, dealerNumber);

		DatabaseFileServer fs = this.service.getServiceFileServer();
		int col = 1;

		try (Connection c = service.getServerContext().getDatabaseEngine().getConnection()) {
			// FOR UPDATE makes a concurrent run on another connection wait on these rows instead
			// of reading them at the same time.
			String sql = "SELECT id, json_data_file_id FROM ford_voi WHERE company_number = ? AND dms_deliver_time IS NULL ORDER BY receive_time ASC FOR UPDATE";

			// Die Datensätze werden gesperrt gelesen und einzeln in das DMS eingespielt; nach jedem Datensatz wird committet
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				col = 1;
				ps.setInt(col++, companyNumber);

				ResultSet rs = ps.executeQuery();
				boolean dataImported = false;

				while (rs.next()) {
					col = 1;

					int id = rs.getInt(col++);
					int fileId = rs.getInt(col++);

					// Den Datensatz erneut sperren und prüfen, ob er inzwischen schon eingespielt wurde
					try (PreparedStatement lockPs = c.prepareStatement("SELECT id FROM ford_voi WHERE id = ? AND dms_deliver_time IS NULL FOR UPDATE")) {
						lockPs.setInt(1, id);

						try (ResultSet lockRs = lockPs.executeQuery()) {
							// The first commit releases the outer locks, so another run may have
							// delivered the row in the meantime; such rows are skipped.
							if (!lockRs.next()) {
								continue;
							}
						}
					}

					// Datei holen und erstmal auf das Dateisystem schreiben
					{
						DatabaseFile dbFile = fs.loadFile(fileId);
						Path outFile = null;

						try {
							// The file is written under its stored name inside the DMS temp
							// directory, and the DMS proxy is later given only this file name.
							outFile = this.service.getServerContext().getDmsEngine().getTmpPath().resolve(dbFile.getName());

							dbFile.downloadToFile(outFile);

							// Dateien sind in UTF-8 kodiert, für das DMS werden sie vor dem Einspielen nach ISO8859-15 konvertiert
							JSONObject data = new JSONObject(Utils.readFileContentAsString(outFile.toFile(), "UTF-8"));

							// Parsing and re-serialising writes the JSON in compact form, and
							// org.json does not keep the original key order.
							Utils.writeStringToFile(outFile.toFile(), data.toString(), "ISO8859-15");
						}
						catch (IOException e) {
							throw new VOIException(String.format("[Firma:%d, HändlerNummer:%s, DB-FileID:%d] Fehler beim Konvertieren der Datei nach cp850",
									companyNumber, dealerNumber, fileId), e);
						}

						// Das eigentliche Einspielen
						try {
							// A CobolRuntimeException reaches the outer catch after the finally
							// has deleted the file, and the row stays pending.
							this.service.getServerContext().getDmsEngine().getDmsProxy().fordVehicleOrderInformation(companyNumber, outFile.getFileName().toString()); // API-Call
						}
						finally {
							try {
								// Egal was passiert, löschen wir die Datei aus dem Dateisystem
								Files.delete(outFile);
							}
							catch (IOException e) {
								LOG.error("Fehler beim Löschen der Datei " + outFile.toAbsolutePath().toString());
							}
						}
					}

					// Wenn wir hier noch ankommen, geht ja alles gut und somit das DatabaseFile im Pool als "lösche mich" markieren
					// Aber bevor wir die Datei killen, direkt den satz in der DB entsprechend markieren
					fs.markForAutoDelete(null, fileId);

					try (PreparedStatement ps2 = c.prepareStatement("UPDATE ford_voi SET dms_deliver_time = NOW() WHERE id = ?")) {
						col = 1;
						ps2.setInt(col++, id);

						ps2.executeUpdate();
					}

					c.commit(); // Jetzt auch sperren aufheben
					dataImported = true; // Wir haben Daten und ein Commit hinter uns, also waren wir erfolgreich
				}

				if (!dataImported) {
					LoggerUtils.debug(LOG, "[Firma:{0}, HändlerNummer:{1}] Keine Daten zum einspielen in das DMS vorhanden", companyNumber, dealerNumber);
				}
			}
		}
		catch (SQLException e) {
			// All three failure types are wrapped as VOIException carrying company and dealer,
			// which executeRegularlyCron logs per company.
			throw new VOIException(String.format("[Firma:%d, HändlerNummer:%s] Datenbankfehler bei der Übergabe neuer Daten an das DMS",
					companyNumber, dealerNumber), e);
		}
		catch (DatabaseFileException e) {
			throw new VOIException(String.format("[Firma:%d, HändlerNummer:%s] Fehler bei der Suche neuer Dateien zur Übergabe an das DMS",
					companyNumber, dealerNumber), e);
		}
		catch (CobolRuntimeException e) {
			throw new VOIException(String.format("[Firma:%d, HändlerNummer:%s] Fehler beim Einspielen von Daten in das DMS",
					companyNumber, dealerNumber), e);
		}
	}
}
