/*
 * Builds a per-company CSV export from the DMS, archives a copy in the database file store and
 * uploads it by FTP at the hours configured for that company. configChange checks the per-company
 * settings when the configuration changes. doExports walks all companies, checks the enabled flag
 * and the current hour against the export-hours list, and calls exportCompany for each match.
 * exportCompany reads host, port, customer number and credentials, asks the DMS proxy for the
 * file, archives it, uploads it and deletes the local file afterwards. start registers an hourly
 * Quartz job and keeps its handle in cronJobData so shutdown can remove it again.
 */
package de.pridanex.core.service.manufacturer.dotzilla;

import de.pridanex.api.cron.CronJobData;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.microservices.filetransfer.FTPFileType;
import de.pridanex.core.microservices.filetransfer.FileTransferException;
import de.pridanex.core.microservices.filetransfer.OverrideMode;
import de.pridanex.core.microservices.filetransfer.Protocol;
import de.pridanex.core.microservices.filetransfer.SimpleFileUploadParameter;
import de.pridanex.core.microservices.filetransfer.UploadFile;
import de.pridanex.core.service.AbstractDynamicService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.utils.Utils;
import de.renvofen.commons.crypt.CrypterException;
import de.lanvotix.globals.Interface;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.db.file.metadata.Metadata;
import de.bravania.shared.service.ServiceGlobals;
import de.bravania.shared.service.thirdparty.dotzilla.ConfigurationParameter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.LocalTime;
import java.util.List;
import java.util.stream.IntStream;

import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CarGate 360° von Dotzilla.
 */
public class CarGateService extends AbstractDynamicService implements ConfigurationParameter {

  private final static Logger LOG = LoggerFactory.getLogger(CarGateService.class);

  /**
   * Handle the cron engine returns in start; shutdown needs it to remove the job again.
   */
  private CronJobData cronJobData;

  /**
   * Standard-Konstruktor.
   */
  public CarGateService() {
    // The service id "M102" is the same key exportCompany uses to pick the database file server.
    super("M102", "CarGate 360\u00b0 von Dotzilla");
  }

  @Override
  public Class<? extends ServiceGlobals> getConfigurationParameterClass() {
    return ConfigurationParameter.class;
  }

  @Override
  public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
    // Validation runs over every company known to the DMS engine, not only the ones whose settings
    // changed.
    List<Firma> firmen = serverContext.getDmsEngine().getFirmen();
    ConfigurationChangeEntry entry = null;

    for (Firma f : firmen) {
      int company = f.getFirmenNr();

      ConfigurationChangeEntry enableEntry = event.getConfigurationChangeEntry(company,
          "company[{company}].cargate.enabled");
      // Username, password and customer number are only required when the export is enabled, so a
      // disabled company passes with empty values. Each missing value gets its own Error result,
      // so all three can be reported at once.
      if (enableEntry.getNewValue().getBoolean()) {
        entry = event.getConfigurationChangeEntry(company, "company[{company}].cargate.username");
        if (!entry.getNewValue().isNotEmpty()) {
          entry.setTestResult(ConfigurationChangeEntry.Result.Error,
              "Fehler in den Einstellungen f\u00fcr Firma " + company + ": Der FTP-User muss gesetzt sein");
        }

        entry = event.getConfigurationChangeEntry(company, "company[{company}].cargate.password");
        if (!entry.getNewValue().isNotEmpty()) {
          entry.setTestResult(ConfigurationChangeEntry.Result.Error,
              "Fehler in den Einstellungen f\u00fcr Firma " + company + ": Das FTP-Passwort muss gesetzt sein");
        }

        entry = event.getConfigurationChangeEntry(company, "company[{company}].cargate.customer-number");
        if (!entry.getNewValue().isNotEmpty()) {
          entry.setTestResult(ConfigurationChangeEntry.Result.Error,
              "Fehler in den Einstellungen f\u00fcr Firma " + company + ": Die Kundennummer muss gesetzt sein");
        }
      }

      // Called for every company, enabled or not, and covers all seven keys this service reads.
      event.setOkTestResults(company, new String[] {
          "company[{company}].cargate.enabled",
          "company[{company}].export-hours",
          "company[{company}].cargate.customer-number",
          "company[{company}].cargate.host",
          "company[{company}].cargate.password",
          "company[{company}].cargate.port",
          "company[{company}].cargate.username"
      });
    }

  }

  /**
   * Führt die Exporte durch.
   */
  protected void doExports() {
    for (Firma firma : serviceContext.getServerContext().getDmsEngine().getFirmen()) {
      final int company = firma.getFirmenNr();
      // A missing enabled setting counts as false, so unconfigured companies are skipped.
      if (configuration.getBoolean(company, "company[{company}].cargate.enabled", Boolean.valueOf(false))) {
        // The hour comes from the system clock in the default time zone and runs from 0 to 23.
        // With export-hours {6, 18}, a run at 18:05 exports and a run at 17:05 does not.
        int hour = LocalTime.now().getHour();
        int[] hours = configuration.getIntArray(company, "company[{company}].export-hours");
        // Without an export-hours list, an enabled company is never exported.
        if (hours == null) {
          continue;
        }
        boolean doExport = IntStream.of(hours).anyMatch(x -> x == hour);
        if (doExport) {
          try {
            exportCompany(company);
          } catch (CarGateException e) {
            LOG.error("Fehler w\u00e4hrend des CarGate-Exports f\u00fcr Firma " + company, e);
          }
        }
      }
    }
  }

  /**
   * Führt den Export für eine bestimmte Firma durch.
   *
   * @param company die Firmennummer
   * @throws CarGateException wenn ein Fehler auftrat
   */
  protected void exportCompany(int company) throws CarGateException {

    LOG.info("Starte CarGate-Export f\u00fcr Firma " + company);
    File file = null;

    try {
      String host = configuration.getString(company, "company[{company}].cargate.host");
      int port = configuration.getInteger(company, "company[{company}].cargate.port");
      String customerNumber = configuration.getString(company, "company[{company}].cargate.customer-number");
      String ftpUserName = configuration.getString(company, "company[{company}].cargate.username");
      // The stored password is decrypted with PSK. A decryption failure surfaces as
      // CrypterException and is rethrown as a CarGateException below.
      String ftpPassword = new String(configuration.getByteArray(company, "company[{company}].cargate.password", PSK));

      // Once file is assigned, the finally block deletes it whatever happens next.
      file = serviceContext.getServerContext().getDmsEngine().getDmsProxy().createCarGateExport(company);

      // wir archivieren erst die Datei, bevor wir sie an FTP übertragen
      String filename = customerNumber + ".csv";
      // The archive name and the remote upload name are both the customer number plus ".csv", so
      // customer number 4711 gives 4711.csv. Archiving comes before the upload. A
      // DatabaseFileException is only logged, so the upload still runs without an archived copy.
      DatabaseFileServer dbfs = serviceContext.getServerContext().getDatabaseEngine().getFileServer("M102");
      try {
        dbfs.createDatabaseFileBuilder().from(file).setCompanyCode(company).setName(filename)
            .setMediaType("text/csv").setSize(file.length()).withMetadata(dbfs.createMetadataBuilder()
                .setDirection(Metadata.Direction.Outgoing).setInterface(Interface.ID0151).isTraceFile().build())
            .build();
      } catch (DatabaseFileException e) {
        LOG.error("Fehler beim archivieren der Daten in die Datenbank", e);
      }

      LOG.debug(String.format("Upload der Daten auf '%s:%d' (User:%s, Pass:***) ...", host, port, ftpUserName));

      SimpleFileUploadParameter uploadParams = new SimpleFileUploadParameter();
      // setup des Uploads
      uploadParams.setDelete(false);
      uploadParams.setHost(host);
      uploadParams.setPort(port);
      // The remote name is the same on every run, so the override mode decides what happens to the
      // file left by the previous run.
      uploadParams.setOverrideMode(OverrideMode.OVERRIDE);
      uploadParams.setProtocol(Protocol.FTP);
      uploadParams.setUsername(ftpUserName);
      uploadParams.setPassword(ftpPassword);
      uploadParams.setFtpFileType(FTPFileType.BINARY);
      uploadParams.setFtpPassiveMode(true);

      UploadFile uploadFile = new UploadFile(file.toPath());
      uploadFile.setRemoteName(filename);
      uploadParams.addUploadFile(uploadFile);

      // Upload via FTP
      serverContext.getFileTransferService().simpleFileUpload(uploadParams);

      // Reached only when the upload returned without exception. The size is read from the local
      // file, which still exists until the finally block.
      LoggerUtils.info(LOG,
          "CarGate-Export f\u00fcr Firma {0} abgeschlossen. \u00dcbertragene Dateigr\u00f6\u00dfe: {1}, Dateiname: {2}",
          company, Utils.humanReadableByteCount(file.length(), false), filename);
    } catch (CrypterException e) {
      throw new CarGateException("Das gespeicherte Passwort konnte nicht entschl\u00fcsselt werden", e);
    } catch (FileNotFoundException e) {
      // FileNotFoundException is a subclass of IOException, so its catch has to precede the
      // IOException one. It is reported as a DMS export error, not an upload error.
      throw new CarGateException("Fehler beim Export der Daten aus dem DMS", e);
    } catch (CobolRuntimeException e) {
      throw new CarGateException("Fehler beim Export der Daten aus dem DMS", e);
    } catch (IOException | FileTransferException e) {
      throw new CarGateException("Fehler beim Upload der Daten auf den FTP-Server", e);
    } finally {
      // Runs on success and on every failure path, so the export file does not stay on disk. If
      // delete fails, that is only logged.
      if (file != null && file.exists()) {
        if (!file.delete()) {
          LOG.error("Fehler beim l\u00f6schen der Export-Datei '" + file.getAbsolutePath() + "'");
        }
      }
    }
  }

  @Override
  public void start() throws ServiceException {
    // CronJob läuft stündlich zur Minute 5
    try {
      // Quartz expression: second 0, minute 5, of every hour of every day.
      cronJobData = serverContext.getCronEngine().addQuarzCronJobFlex(ImportCronJob.class, "0 5 * * * ?");
    } catch (SchedulerException e) {
      throw new ServiceException("Fehler beim Hinzuf\u00fcgen des CronJobs", e);
    }
  }

  @Override
  public void shutdown() {
    try {
      // The null check makes shutdown a no-op before start and after an earlier successful
      // shutdown.
      if (cronJobData != null) {
        serverContext.getCronEngine().removeCronJob(cronJobData);
        cronJobData = null;
      }
    } catch (SchedulerException e) {
      // Removal errors are only logged, so shutdown itself never throws. In that case cronJobData
      // keeps its value.
      LOG.error("Fehler w\u00e4hrend des Entfernens des CronJobs", e);
    }
  }
}
