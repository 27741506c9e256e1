/*
 * Exports company data as CSV to a CarGate FTP server. For each company whose enabled flag is set
 * and whose configured export hours contain the current hour, the DMS proxy writes an export file.
 * That file is archived in the "M102" database file server, uploaded by FTP under the customer
 * number and then deleted. configChange checks that enabled companies have username, password and
 * customer number set. start schedules ImportCronJob at minute 5 of every hour, and shutdown
 * removes that job again.
 */
package de.pridanex.core.service.thirdparty.dotzilla;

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
 * Schnittstelle für den Datenaustausch mit CarGate 360
 */
public class CarGateService extends AbstractDynamicService implements ConfigurationParameter {

    private static final Logger LOG = LoggerFactory.getLogger(CarGateService.class);
    /**
     * Handle of the job registered in start. A null value means no job is registered, so shutdown
     * skips the removal.
     */
    private CronJobData cronJobData;

    public CarGateService() {
        // The id "M102" also names the database file server used for archiving in exportCompany.
        super("M102", "CarGate 360° von Dotzilla");
    }

    @Override
    public Class<? extends ServiceGlobals> getConfigurationParameterClass() {
        return ConfigurationParameter.class;
    }

    @Override
    public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
        final List<Firma> firmen = serverContext.getDmsEngine().getFirmen();
        ConfigurationChangeEntry entry = null;

        for (Firma f : firmen) {
            final int company = f.getFirmenNr();
            // Every key is first marked OK for this company, so only the entries flagged below
            // carry an error. Host and port are never checked.
            event.setOkTestResults(company, new String[]{
                "company[{company}].cargate.enabled",
                "company[{company}].export-hours",
                "company[{company}].cargate.customer-number",
                "company[{company}].cargate.host",
                "company[{company}].cargate.password",
                "company[{company}].cargate.port",
                "company[{company}].cargate.username",});
            ConfigurationChangeEntry enableEntry = event.getConfigurationChangeEntry(company, "company[{company}].cargate.enabled");
            // The required-field checks run only if the new value enables the export, so a
            // disabled company may leave all fields empty.
            if (enableEntry.getNewValue().getBoolean()) {
                entry = event.getConfigurationChangeEntry(company, "company[{company}].cargate.username");
                // The entry variable is reused for each field. An empty new value turns its test
                // result into an error.
                if (!entry.getNewValue().isNotEmpty())
                    entry.setTestResult(ConfigurationChangeEntry.Result.Error, "Fehler in den Einstellungen für Firma " + company + ": Der FTP-User muss gesetzt sein");
                entry = event.getConfigurationChangeEntry(company, "company[{company}].cargate.password");
                if (!entry.getNewValue().isNotEmpty())
                    entry.setTestResult(ConfigurationChangeEntry.Result.Error, "Fehler in den Einstellungen für Firma " + company + ": Das FTP-Passwort muss gesetzt sein");
                entry = event.getConfigurationChangeEntry(company, "company[{company}].cargate.customer-number");
                if (!entry.getNewValue().isNotEmpty())
                    entry.setTestResult(ConfigurationChangeEntry.Result.Error, "Fehler in den Einstellungen für Firma " + company + ": Die Kundennummer muss gesetzt sein");
            }
        }
    }

    protected void doExports() {
        for (Firma firma : serviceContext.getServerContext().getDmsEngine().getFirmen()) {
            final int company = firma.getFirmenNr();
            // A missing flag counts as disabled because of the false default.
            final boolean enabled = configuration.getBoolean(company, "company[{company}].cargate.enabled", false);
            if (enabled) {
                // The hour is local time from 0 to 23. Example: with export hours {6, 18}, a call
                // at 18:05 exports and a call at 07:05 skips the company.
                final int hour = LocalTime.now().getHour();
                final int[] hours = configuration.getIntArray(company, "company[{company}].export-hours");
                // A company with no configured export hours is never exported, even when it is
                // enabled.
                if (hours == null) continue;
                boolean doExport = IntStream.of(hours).anyMatch(x -> x == hour);
                if (doExport)
                    try {
                        // Failures are caught per company, so one failing export does not stop the
                        // remaining companies.
                        exportCompany(company);
                    } catch (CarGateException e) {
                        LOG.error("Fehler während des CarGate-Exports für Firma " + company, e);
                    }
            }
        }
    }

    /**
     * Erzeugt einen Datensatz für Cargate im CSV-Format und laedt diesen danach auf das angegebene FTP-Ziel hoch. 
     * Bezeichner ist die Kundennummer in der Konfiguration
     */
    protected void exportCompany(final int company) throws CarGateException {
        LOG.info("Starte CarGate-Export für Firma " + company);

        File file = null;
        try {
            // ---- Config holen
            String host = configuration.getString(company, "company[{company}].cargate.host");
            int port = configuration.getInteger(company, "company[{company}].cargate.port");
            String customerNumber = configuration.getString(company, "company[{company}].cargate.customer-number");
            String ftpUserName = configuration.getString(company, "company[{company}].cargate.username");
            // The password is stored as an encrypted byte array and read with the PSK. A
            // CrypterException is rethrown below as a CarGateException. The bytes become a String
            // with the platform default charset.
            String ftpPassword = new String(
                configuration.getByteArray(company, "company[{company}].cargate.password", ConfigurationParameter.PSK)
            );

            // ---- Daten aus dem DMS holen
            file = serviceContext.getServerContext().getDmsEngine().getDmsProxy().createCarGateExport(company);

            // With customer number 4711 the name is "4711.csv". The same name is used for the
            // archived copy and for the remote file.
            String filename = customerNumber + ".csv";

            // ---- Datei in der Datenbank ablegen
            DatabaseFileServer dbfs = serviceContext.getServerContext().getDatabaseEngine().getFileServer("M102");
            try {
                // Archiving failures are only logged, and the upload below still runs.
                dbfs.createDatabaseFileBuilder()
                    .from(file)
                    .setCompanyCode(company)
                    .setName(filename)
                    .setMediaType("text/csv")
                    .setSize(file.length())
                    .withMetadata(dbfs.createMetadataBuilder()
                        .setDirection(Metadata.Direction.Outgoing)
                        .setInterface(Interface.ID0151)
                        .isTraceFile()
                        .build())
                    .build();
            } catch (DatabaseFileException e) {
                LOG.error("Fehler beim archivieren der Daten in die Datenbank", e);
            }

            // ---- Datei auf den externen FTP uploaden
            LOG.debug(String.format("Upload der Daten auf '%s:%d' (User:%s, Pass:***) ...", host, port, ftpUserName));
            SimpleFileUploadParameter uploadParams = new SimpleFileUploadParameter();
            // The local file is removed by the finally block after the upload.
            uploadParams.setDelete(false);
            uploadParams.setHost(host);
            uploadParams.setPort(port);
            // Each run replaces the file of the same name that an earlier run left on the server.
            uploadParams.setOverrideMode(OverrideMode.OVERRIDE);
            uploadParams.setProtocol(Protocol.FTP);
            uploadParams.setUsername(ftpUserName);
            uploadParams.setPassword(ftpPassword);
            // Binary mode sends the CSV bytes without FTP line-ending conversion. Passive mode
            // makes the client open the data connection.
            uploadParams.setFtpFileType(FTPFileType.BINARY);
            uploadParams.setFtpPassiveMode(true);
            UploadFile uploadFile = new UploadFile(file.toPath());
            uploadFile.setRemoteName(filename);
            uploadParams.addUploadFile(uploadFile);
            serverContext.getFileTransferService().simpleFileUpload(uploadParams);

            // The file length is read here, before the finally block deletes the file.
            LoggerUtils.info(LOG, "CarGate-Export für Firma {0} abgeschlossen. Übertragene Dateigröße: {1}, Dateiname: {2}", company, Utils.humanReadableByteCount(file.length(), false), filename);
        } catch (CrypterException e) {
            throw new CarGateException("Das gespeicherte Passwort konnte nicht entschlüsselt werden", e);
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before the IOException clause below, because it
            // is a subclass of IOException.
            throw new CarGateException("Fehler beim Export der Daten aus dem DMS", e);
        } catch (CobolRuntimeException e) {
            throw new CarGateException("Fehler beim Export der Daten aus dem DMS", e);
        } catch (IOException | FileTransferException e) {
            throw new CarGateException("Fehler beim Upload der Daten auf den FTP-Server", e);
        } finally { // Löschen der temporären Datei
            // file is still null if the DMS export failed before creating it. A failed delete is
            // only logged and never hides the original exception.
            if (file != null && file.exists() && !file.delete())
                LOG.error("Fehler beim löschen der Export-Datei '" + file.getAbsolutePath() + "'");
        }
    }

    @Override
    public void start() throws ServiceException {
        try {
            // In the Quartz cron expression "0 5 * * * ?", second 0 and minute 5 of every hour
            // fire the job. A SchedulerException makes the whole service start fail.
            cronJobData = serverContext.getCronEngine().addQuarzCronJobFlex(ImportCronJob.class, "0 5 * * * ?");
        } catch (SchedulerException e) {
            throw new ServiceException("Fehler beim Hinzufügen des CronJobs", e);
        }
    }

    @Override
    public void shutdown() {
        try {
            // Resetting to null lets shutdown run again, or after a failed start, without removing
            // the job twice.
            if (cronJobData != null) {
                serverContext.getCronEngine().removeCronJob(cronJobData);
                cronJobData = null;
            }
        } catch (SchedulerException e) {
            LOG.error("Fehler während des Entfernens des CronJobs", e);
        }
    }

}
