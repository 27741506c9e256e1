/*
 * For each company with the export enabled, asks the DMS to write an export file, stores that file
 * in the service file server as an outgoing trace file, and reads it as ISO-8859-1 text. The text
 * is wrapped together with the company's country code and dealer number and queued on the
 * service's IAXD transferer; the file is then optionally copied to a debug directory and deleted.
 * start and shutdown add and remove a Quartz cron job. configChange only checks that an enabled
 * company has the codes it needs. execute reads the company configurations afresh on every run, so
 * no rebuild step is needed after a change.
 */
package de.pridanex.core.service.manufacturer.seat.dsmaria;

import de.pridanex.api.cron.CronJobData;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.api.spool.SpoolerException;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.service.AbstractDynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.seat.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.seat.SeatService;
import de.pridanex.core.service.manufacturer.seat.iaxd.IAXDDataObject;
import de.renvofen.commons.FileUtils;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.db.file.metadata.Metadata;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DSMARIAContext extends AbstractDynamicSubService<SeatService> {

    private static final Logger LOG = LoggerFactory.getLogger(DSMARIAContext.class);

    /**
     * Shared formatters. This one pads integers to at least nine digits without grouping
     * separators, so 42 becomes "000000042".
     */
    private static NumberFormat numberFormat = NumberFormat.getNumberInstance();
    static { numberFormat.setMinimumIntegerDigits(9); numberFormat.setGroupingUsed(false); };
    /**
     * Builds the prefix for debug copies: a timestamp that sorts correctly, with resolution down
     * to milliseconds.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSS");

    /**
     * Name of the file the DMS writes into the seat/out directory. The constant below is the name
     * passed on with the data and used as the debug suffix.
     */
    private static final String DSMARIA_DMSFILENAME = "DSMARIAS";
    private static final String DSMARIA_FILENAME = "DSMARIA";

    /**
     * Handle returned by start, which shutdown needs in order to remove the job. It stays null if
     * adding the job failed.
     */
    private CronJobData cronJob;

    public DSMARIAContext(SeatService service) {
        super(service);
    }

    @Override
    public void start() throws ServiceException {
        try {
            // Quartz fields: second 0, minute 0, hour 20, any day of the month, every month,
            // Monday to Saturday. The job therefore fires at 20:00 on every day except Sunday.
            cronJob = service.getServerContext().getCronEngine().addQuarzCronJobFlex(CronJob.class, "0 0 20 ? * MON-SAT");
        } catch (SchedulerException e) {
            LOG.error("Fehler beim Hinzufügen des Cronjobs", e);
        }
    }

    @Override
    public void shutdown() {
        try {
            service.getServerContext().getCronEngine().removeCronJob(cronJob);
        } catch (SchedulerException e) {
            LOG.error("Fehler beim Entfernen des Cronjobs", e);
        }
    }

    @Override
    public String getSubServiceId() {
        return "DSMARIA";
    }

    /**
     * Only the enable entries receive a result. An enabled company must have both a country code
     * and a partner code, and the first missing one is reported on the enable entry, with continue
     * skipping the remaining checks. isTest is not used, because nothing has to be activated.
     */
    @Override
    public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
        for (Firma firma : service.getServerContext().getDmsEngine().getFirmen()) {
            ConfigurationChangeEntry enable = event.getConfigurationChangeEntry(firma.getFirmenNr(), "company[{company}].dsmaria.enable");
            if (enable.getNewValue().getBoolean()) {
                if (!event.getConfigurationChangeEntry(firma.getFirmenNr(), "company[{company}].countrycode").getNewValue().isNotEmpty()) {
                    enable.setTestResult(ConfigurationChangeEntry.Result.Error, "Der CountryCode muss für diese Schnittstelle gesetzt sein");
                    continue;
                }
                if (!event.getConfigurationChangeEntry(firma.getFirmenNr(), "company[{company}].partnercode").getNewValue().isNotEmpty()) {
                    enable.setTestResult(ConfigurationChangeEntry.Result.Error, "Die DealerNumber muss für diese Schnittstelle gesetzt sein");
                    continue;
                }
                enable.setTestResult(ConfigurationChangeEntry.Result.Ok);
            } else {
                enable.setTestResult(ConfigurationChangeEntry.Result.Ok);
            }
        }
    }

    /**
     * Copies are made only while debugging is enabled. Each copy is named with the timestamp plus
     * the suffix, for example "<timestamp>_DSMARIA". A failed copy is only logged, and the result
     * of mkdirs is not checked, so a directory that already exists is fine.
     */
    private void debug(final File file, final String suffixName) {
        if (!service.isDebuggingEnabled())
            return;

        String debugFilename = dateFormat.format(new Date()) + "_" + suffixName;
        File debugDir = new File(service.getServiceContext().getWorkDirectory(), "dsmaria"+File.separatorChar+"debug");
        debugDir.mkdirs();
        File debugFile = new File(debugDir, debugFilename);
        try {
            FileUtils.copy(file, debugFile);
        } catch (IOException e) {
            LoggerUtils.error(LOG, "Datei ''{0}'' konnte nicht in das Debugverzeichnis kopiert werden: {1}", file.getAbsolutePath(), e.getLocalizedMessage());
        }
    }

    /**
     * Every company shares the same output file. The loop works through the companies one after
     * another, consuming and deleting the file before the next company's DMS call writes it again.
     */
    void execute() {
        LOG.trace("Starte den Export der DSMARIA-Daten");
        final File outDir  = new File(service.getServerContext().getDmsEngine().getDmsDatenPath(), "seat"+File.separatorChar+"out");
        File outFile       = new File(outDir, DSMARIA_DMSFILENAME);

        outDir.mkdirs();

        // Für alle aktiven Konfigurationen die Datenübertragung starten
        for (CompanyConfiguration companyConfiguration : service.getCompanyConfigurations()) {
            if (companyConfiguration.isDsmariaEnabled()) {
                final int firma = companyConfiguration.getFirma().getFirmenNr();

                LOG.debug("Export DSMARIA für Firma "+firma);
                try {
                    // The DMS call is expected to write outFile. A file that exists and is not
                    // empty is the only sign of success checked afterwards.
                    service.getServerContext().getDmsEngine().getDmsProxy().seatDSMaria(firma);

                    // Es sollte eine Datei erzeugt worden sein
                    if (outFile.exists() && outFile.length() != 0) {
                        // Die Ursprungsdatei der Datenübertragung in der Datenbank speichern
                        try {
                            // A failure to archive the file is logged as a warning, and the
                            // transfer continues regardless.
                            DatabaseFileServer fileServer = service.getServiceFileServer();
                            fileServer.createDatabaseFileBuilder()
                                .from(outFile)
                                .setMediaType("text/plain")
                                .setCompanyCode(companyConfiguration.getFirma().getFirmenNr())
                                .withMetadata(fileServer.createMetadataBuilder()
                                    .setInterface(Interface.ID0428)
                                    .setBrand(Brand.SEAT)
                                    .isTraceFile()
                                    .setDirection(Metadata.Direction.Outgoing)
                                    .build()
                                )
                                .build();

                        } catch (DatabaseFileException e) {
                            LOG.warn("Das Speichern der Datei in der Datenbank für spätere Referenzen schlug fehl", e);
                        }

                        // Übertrage den Inhalt an das IAXD und lösche die Datei
                        BufferedReader fIn = new BufferedReader(new InputStreamReader(new FileInputStream(outFile), "ISO8859-1"));
                        StringBuffer fInContent = new StringBuffer();
                        String line = "";
                        while ((line = fIn.readLine()) != null) {
                            fInContent.append(line);
                            fInContent.append("\n");
                        }
                        fIn.close();
                        String content = fInContent.toString();

                        IAXDDataObject data = new IAXDDataObject(
                            companyConfiguration.getCountryCode(),
                            companyConfiguration.getDealerNumber(),
                            'S',
                            DSMARIA_FILENAME,
                            content
                        );
                        // Weiterleitung der Daten an den IAXD-Service
                        service.getIaxdTransferer().enqueueDataTransferObject(data);
                        // The debug copy must be taken before the delete, because it copies from
                        // outFile itself.
                        debug(outFile, DSMARIA_FILENAME);
                        outFile.delete();

                    } else {
                        LOG.error("Das DMS hat keine DSMARIA-Daten für die Firma "+firma+" erzeugt");
                    }

                } catch (CobolRuntimeException e) {
                    // Each failure is logged with its message only, without a stack trace, and the
                    // loop moves on to the next company.
                    LOG.error("Ausführung von DSMARIA für die Firma "+firma+" gescheitert: "+e.getLocalizedMessage());
                } catch (NullPointerException e) {
                    LOG.error("Ausführung von DSMARIA für die Firma "+firma+" gescheitert: "+e.getLocalizedMessage());
                } catch (IOException e) {
                    LOG.error("Ausführung von DSMARIA für die Firma "+firma+" gescheitert: "+e.getLocalizedMessage());
                } catch (SpoolerException e) {
                    LOG.error("Ausführung von DSMARIA für die Firma "+firma+" gescheitert: "+e.getLocalizedMessage());
                }
            }
        }
    }
}
