/*
 * Runs a scheduled file exchange between the DMS and an IAXD transfer service. At 18:00 it has the
 * DMS write outgoing files for each enabled company and queues them for transfer. Several times a
 * day it pulls incoming files and feeds each one into the DMS for the companies it targets. The
 * constructor registers the object as IAXD receiver, start adds two cron jobs and a line-protocol
 * handler, and shutdown removes them again. Data moves through fixed file names in an out and an
 * in directory under the DMS data path. The flagDataImported field links the receive callback to
 * the import runs, which reset it afterwards.
 */
package de.pridanex.core.service.manufacturer.seat.autopart;

import de.pridanex.api.comm.socket.ProtocolException;
import de.pridanex.api.comm.socket.ProtocolReturn;
import de.pridanex.api.comm.socket.SimpleLineProtocolHandler;
import de.pridanex.api.comm.socket.SocketEngineException;
import de.pridanex.api.cron.CronJobData;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.api.mail.Attachment;
import de.pridanex.api.spool.SpoolerException;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.dms.DMSProxy;
import de.pridanex.core.dms.DMSRuntimeException;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.dms.cobol.CobolRuntimeTimoutException;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.service.AbstractDynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.seat.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.seat.SeatService;
import de.pridanex.core.service.manufacturer.seat.iaxd.IAXDReceiver;
import de.pridanex.core.service.manufacturer.seat.iaxd.IAXDReceiverException;
import de.pridanex.shared.security.User;
import de.renvofen.commons.FileUtils;
import de.renvofen.commons.Utils;
import de.renvofen.commons.parameter.ParameterList;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;
import de.lanvotix.globals.mail.NotificationType;
import de.lanvotix.globals.mail.SpecialRecipient;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.db.file.metadata.Metadata;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketAddress;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays three roles: a sub-service with start, shutdown and configuration checks; an IAXD receiver
 * that filters and imports incoming files; and a text command handler for manual send, export,
 * import and reimport runs.
 */
public class AutopartContext extends AbstractDynamicSubService<SeatService> implements IAXDReceiver, SimpleLineProtocolHandler {
    private static final Logger LOG = LoggerFactory.getLogger(AutopartContext.class);

    /**
     * With at least 9 integer digits and no grouping, 42 would format as "000000042".
     */
    private static NumberFormat numberFormat = NumberFormat.getNumberInstance();
    /**
     * Gives debug and error copies a millisecond timestamp prefix, so repeated copies of the same
     * file do not overwrite each other.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd_HH-mm-ss.SSS");

    /**
     * The four outgoing names are both the files the DMS writes into the out directory and the
     * names under which send queues their content.
     */
    private static final String FILENAME_SEND_PTVERBS = "PTVERBS";

    private static final String FILENAME_SEND_PTVERBSZ = "PTVERBSZ";

    private static final String FILENAME_SEND_PTVERBSN = "PTVERBSN";

    private static final String FILENAME_SEND_PTINVS = "PTINVS";

    /**
     * Only these five names pass accept. The constant value is also the file name that
     * startDMSImport writes into the in directory.
     */
    private static final String FILENAME_RECEIVE_PTBESTAS = "PTBESTAS";

    private static final String FILENAME_RECEIVE_PTPREISS = "PTPREISS";

    private static final String FILENAME_RECEIVE_PTPREIVS = "PTPREISV";

    private static final String FILENAME_RECEIVE_PTZUGSS = "PTZUGSS";

    private static final String FILENAME_RECEIVE_PTZUGVS = "PTZUGVS";

    /**
     * Settings key that holds the last imported generation of each incoming file name for each
     * company. Only {filename} is replaced here; {company} stays in the key, which is passed
     * together with the company number.
     */
    private static final String LAST_GENERATION_PER_FILE = "company[{company}].autopart.file[{filename}].last-generation";

    /**
     * For example, "PTZUGSS" turns the key into
     * company[{company}].autopart.file[PTZUGSS].last-generation.
     */
    private static String paramReplaceFilename(String param, String filename) {
        return param.replace("{filename}", filename);
    }

    static {
        numberFormat.setMinimumIntegerDigits(9);
        numberFormat.setGroupingUsed(false);
    }

    /**
     * DMS data path plus seat/out. The DMS export run writes here, and send reads and deletes the
     * files again.
     */
    private File autopartOutputPath;

    /**
     * DMS data path plus seat/in. startDMSImport places the incoming file here just before the DMS
     * import run.
     */
    private File autopartInputPath;

    /**
     * Set to true by receiveFile. executeImport and the reimport command read it afterwards to log
     * that no data came in, and then set it back to false for the next run.
     */
    private boolean flagDataImported = false;

    /**
     * Cron handles kept from start, so that shutdown can remove exactly these jobs.
     */
    private CronJobData exportJob;

    private CronJobData importJob;

    public AutopartContext(SeatService service) {
        super(service);
        // Registering here, not in start, means the transferer can reach this receiver as soon as
        // the object exists.
        service.getIaxdTransferer().addIAXDReceiver(this);

        autopartOutputPath = new File(service.getServerContext()
                .getDmsEngine().getDmsDatenPath(), "seat" + File.separatorChar
                + "out");
        autopartInputPath = new File(service.getServerContext().getDmsEngine()
                .getDmsDatenPath(), "seat" + File.separatorChar + "in");

        // Creates both directories up front, so the DMS runs and the file copies find them in
        // place.
        autopartOutputPath.mkdirs();
        autopartInputPath.mkdir();
    }

    @Override
    public void start() throws ServiceException {
        // A scheduler failure is only logged. The protocol handler below is still registered, so
        // manual runs keep working without the cron jobs.
        try {
            // Cronjobs für Export und Import anmelden
            exportJob = service.getServerContext().getCronEngine()
                    .addQuarzCronJobFlex(ExportCronJob.class, "0 0 18 ? * MON-SAT");
            importJob = service.getServerContext().getCronEngine()
                    .addQuarzCronJobFlex(ImportCronJob.class, "0 0 6,7,8,12,16 ? * MON-SAT");

            // The next fire times are logged so the schedule can be checked after a restart.
            LOG.info("Autopart gestartet. Nächster Export: "
                    + exportJob.getCronTrigger().getNextFireTime()
                    + ", nächster Import: "
                    + importJob.getCronTrigger().getNextFireTime());
        } catch (SchedulerException e) {
            LOG.error("Fehler beim Hinzufügen des Cronjobs", e);
        }

        // After this, text commands for this handler key reach protocolHandle.
        service.getServerContext().getSocketEngine()
                .addSimpleLineProtocolHandler("SEAT::Autopart", this);
    }

    @Override
    public void shutdown() {
        // Each removal has its own try block, so a failure removing one job or the handler does
        // not keep the others from being removed.
        try {
            service.getServerContext().getCronEngine().removeCronJob(exportJob);
        } catch (SchedulerException e) {
            LOG.error("Fehler beim deaktivieren des ExportCronJob", e);
        }
        try {
            service.getServerContext().getCronEngine().removeCronJob(importJob);
        } catch (SchedulerException e) {
            LOG.error("Fehler beim deaktivieren des ImportCronJob", e);
        }
        try {
            service.getServerContext().getSocketEngine().removeSimpleLineProtocolHandler("SEAT::Autopart");
        } catch (SocketEngineException e) {
            LOG.error("Fehler beim deaktivieren des SimpleLineProtocolHandler", e);
        }
    }

    @Override
    public String getSubServiceId() {
        return "Autopart";
    }

    @Override
    public void configChange(ConfigurationChangeEvent event, boolean isTest)
            throws ConfigurationChangeException {
        // Checks the proposed values for every company in the DMS. Each company's enable entry
        // gets its own result.
        for (Firma firma : service.getServerContext().getDmsEngine()
                .getFirmen()) {
            ConfigurationChangeEntry enable = event
                    .getConfigurationChangeEntry(
                            firma.getFirmenNr(),
                            "company[{company}].autopart.enable");

            // Only enabling needs the extra checks. Disabling, or keeping the interface disabled,
            // is always Ok.
            if (enable.getNewValue().getBoolean()) {
                // The country code goes into every outgoing data object and into the matching of
                // targeted incoming files, so it must not be empty.
                if (!event
                        .getConfigurationChangeEntry(firma.getFirmenNr(),
                                "company[{company}].countrycode")
                        .getNewValue().isNotEmpty()) {
                    enable.setTestResult(
                            ConfigurationChangeEntry.Result.Error,
                            "Der CountryCode muss für diese Schnittstelle gesetzt sein");
                    // The first missing value stops the checks for this company, so only one error
                    // is reported per company.
                    continue;
                }

                // The partnercode entry is what the error message calls the dealer number. It must
                // be set for the same reasons as the country code.
                if (!event
                        .getConfigurationChangeEntry(firma.getFirmenNr(),
                                "company[{company}].partnercode")
                        .getNewValue().isNotEmpty()) {
                    enable.setTestResult(
                            ConfigurationChangeEntry.Result.Error,
                            "Die DealerNumber muss für diese Schnittstelle gesetzt sein");
                    continue;
                }

                enable.setTestResult(ConfigurationChangeEntry.Result.Ok);

            } else {
                enable.setTestResult(ConfigurationChangeEntry.Result.Ok);
            }
        }
    }

    @Override
    public boolean accept(String filename) {
        // File names look like DEU.<name>[.<2-char country><1-char brand>[<5-char
        // dealer>]].<4-digit generation>. For example, DEU.PTBESTAS.ABS12345.0007 gives name
        // PTBESTAS, country AB, brand S, dealer 12345 and generation 0007.
        Pattern p = Pattern
                .compile("DEU\\.(\\w+)(\\.(\\w{2})(\\w)(\\w{5})?)?\\.(\\d{4})");
        Matcher m = p.matcher(filename);
        // Names that do not fit the pattern are rejected at once.
        if (m.matches()) {
            String name = m.group(1);
            String lc = m.group(3);
            String brand = m.group(4);
            String partner = m.group(5);

            // Any other name, even one that fits the pattern, is left for other receivers.
            if (!(FILENAME_RECEIVE_PTBESTAS.equals(name)
                    || FILENAME_RECEIVE_PTPREISS.equals(name)
                    || FILENAME_RECEIVE_PTPREIVS.equals(name)
                    || FILENAME_RECEIVE_PTZUGSS.equals(name) || FILENAME_RECEIVE_PTZUGVS
                        .equals(name))) {
                return false;
            }

            // The loop looks for an enabled company that the file applies to. With no enabled
            // company, every file is rejected.
            for (CompanyConfiguration companyConfiguration : service
                    .getCompanyConfigurations()) {
                if (companyConfiguration.isAutopartEnabled()) {
                    // Country and brand are either both set or both null, because both sit inside
                    // the same optional group. Here the file has no company part at all.
                    if (lc == null && brand == null) {
                        // Muss auf alle Firmen zutreffen
                        return true;
                    }
                    // Country and brand are given but no dealer, for example
                    // DEU.PTBESTAS.ABS.0007. Such a file is also taken as meant for all companies.
                    if (partner == null) {
                        // Muss auf alle Firmen zutreffen
                        return true;
                    }
                    // A targeted file is accepted only if the country, the dealer and the brand
                    // letter S all match this company's settings.
                    if (lc.equals(companyConfiguration.getCountryCode())
                            && partner.equals(companyConfiguration
                                    .getDealerNumber()) && brand.equals("S")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void receiveFile(String filename, File file)
            throws IAXDReceiverException {
        // Set before any check, so even a file that later fails counts as received for the "no
        // data" log line.
        flagDataImported = true;
        LOG.info("Starte den Import von " + filename);
        // Only copies the file when service debugging is on.
        debug(file, filename + ".txt");
        Pattern p = Pattern
                .compile("DEU\\.(\\w+)(\\.(\\w{2})(\\w)(\\w{5})?)?\\.(\\d{4})");
        Matcher m = p.matcher(filename);
        // The same pattern as in accept. A name that does not match here ends in the exception at
        // the end of the method.
        if (m.matches()) {
            String name = m.group(1);
            String lc = m.group(3);
            String brand = m.group(4);
            String partner = m.group(5);
            String generation = m.group(6);

            // Disabled companies are skipped. If no company matches, nothing is imported and
            // success is still logged.
            for (CompanyConfiguration companyConfiguration : service
                    .getCompanyConfigurations()) {
                if (!companyConfiguration.isAutopartEnabled()) {
                    continue;
                }
                try {
                    // Files that apply to all companies are imported once for each enabled
                    // company. A generation check stops the same file from being imported twice.
                    if (lc == null && brand == null || partner == null) {
                        // Muss in alle Firmen laufen
                        String lastGeneration = service.getSettings()
                                .getString(companyConfiguration.getFirma().getFirmenNr(),
                                        paramReplaceFilename(LAST_GENERATION_PER_FILE,
                                                name), "0000");
                        // Only equality is compared. A generation that differs from the stored one
                        // in either direction is imported; an equal one is skipped.
                        if (!lastGeneration.equals(generation)) {
                            // Nur einspielen, wenn diese Generation noch nicht eingespielt wurde
                            startDMSImport(companyConfiguration, file, name, filename);
                            // The generation is stored only after startDMSImport returns. A failed
                            // import throws first, so the same generation is tried again on the
                            // next run.
                            service.getSettings().setString(companyConfiguration.getFirma().getFirmenNr(),
                                    paramReplaceFilename(LAST_GENERATION_PER_FILE,
                                            name), generation);
                        } else {
                            LOG.info("Ignoriere Datei "
                                    + filename
                                    + " für Firma "
                                    + companyConfiguration.getFirma().getFirmenNr()
                                    + ". Sie wurde bereits erfolgreich eingespielt.");
                        }
                        // Goes on to the next company, so every enabled company gets the file.
                        continue;
                    }

                    // A targeted file is skipped for companies it does not match, using the same
                    // test as accept.
                    if (!lc.equals(companyConfiguration.getCountryCode())
                            || !partner.equals(companyConfiguration
                                    .getDealerNumber())
                            || !brand.equals("S")) {
                        continue;
                    }

                    // A targeted file has no generation check. After the first matching company it
                    // leaves the loop.
                    startDMSImport(companyConfiguration, file, name, filename);
                    // Import für die passende Firma erfolgreich abgeschlossen
                    break;
                } catch (CobolRuntimeException e) {
                    // The error copy is best effort. If that copy fails, the mail and the
                    // exception below still go out.
                    try {
                        File analyticFile = saveForAnalytic(file, filename);
                        LOG.error("Der Import von AUTOPART-Daten für Firma "
                                + companyConfiguration.getFirma().getFirmenNr()
                                + " ist fehlgeschlagen. "
                                + "Die betroffene Importdatei wurde lokal gespeichert: "
                                + analyticFile.getAbsolutePath());
                    } catch (IOException e1) {
                        // Ignoriere diesen Fehler
                    }
                    // Sends the admin the failed file and the exception. The exception thrown
                    // afterwards also stops the import for any further companies.
                    service.getServerContext().getMailEngine()
                            .sendNotification(NotificationType.Error,
                                    SpecialRecipient.ADMIN,
                                    "SEAT::Autopart",
                                    "Datenimport fehlgeschlagen",
                                    "Der Import von AUTOPART-Daten für Firma "
                                            + companyConfiguration.getFirma()
                                                    .getFirmenNr()
                                            + " ist fehlgeschlagen. "
                                            + "Bitte prüfen Sie das System. Der aufgetretene Fehler ist dieser Mail beigefügt worden",
                                    e, new Attachment(file));
                    throw new IAXDReceiverException("Import für Firma "
                            + companyConfiguration.getFirma().getFirmenNr()
                            + " gescheitert", e);
                } catch (IOException e) {
                    // Same handling as for DMS errors: error copy, admin mail with the file
                    // attached, then abort.
                    try {
                        File analyticFile = saveForAnalytic(file, filename);
                        LOG.error("Der Import von AUTOPART-Daten für Firma "
                                + companyConfiguration.getFirma().getFirmenNr()
                                + " ist fehlgeschlagen. "
                                + "Die betroffene Importdatei wurde lokal gespeichert: "
                                + analyticFile.getAbsolutePath());
                    } catch (IOException e1) {
                        // Ignoriere diesen Fehler
                    }
                    service.getServerContext().getMailEngine()
                            .sendNotification(NotificationType.Error,
                                    SpecialRecipient.ADMIN,
                                    "SEAT::Autopart",
                                    "Datenimport fehlgeschlagen",
                                    "Der Import von AUTOPART-Daten für Firma "
                                            + companyConfiguration.getFirma()
                                                    .getFirmenNr()
                                            + " ist fehlgeschlagen. "
                                            + "Bitte prüfen Sie das System. Der aufgetretene Fehler ist dieser Mail beigefügt worden",
                                    e, new Attachment(file));
                    throw new IAXDReceiverException("Import für Firma "
                            + companyConfiguration.getFirma().getFirmenNr()
                            + " gescheitert", e);
                }
            }
            LOG.info("Import erfolgreich abgeschlossen");
        } else {
            // Reached only if the caller hands over a file without checking accept first.
            throw new IAXDReceiverException("Unbekannte Datei wurde übergeben: "
                    + filename + " wurde nicht durch die accept Methode freigegeben.");
        }
    }

    @Override
    public ProtocolReturn protocolHandle(SocketAddress remoteAddress, User user, String target, String input)
            throws ProtocolException {
        try {
            // The first word, made of letters, digits, underscore or hyphen, is the action. The
            // rest of the line holds its parameters. Input such as "send -firma 12" gives action
            // send and arguments " -firma 12".
            Pattern p = Pattern.compile("([\\w-]+)(.*)?");
            Matcher m = p.matcher(input);
            if (m.matches()) {
                String action = m.group(1);
                String arguments = m.group(2);

                // The parameters are parsed for every action, but only send reads them.
                ParameterList params = Utils.parseParameter(arguments);

                // Only queues files that are already in the out directory. Unlike the export, it
                // does not start a DMS run first.
                if ("send".equalsIgnoreCase(action)) {
                    // send -firma FIRMA
                    try {
                        // A non-numeric value lands in the NumberFormatException branch below.
                        // That branch comes before the general Exception handler, which logs any
                        // other failure and returns it as an error.
                        int firma = Integer.parseInt(params.getParameterValue("firma"));

                        // The company must exist among the configurations and have Autopart
                        // enabled. Otherwise an error is returned.
                        for (CompanyConfiguration companyConfiguration : service
                                .getCompanyConfigurations()) {
                            if (companyConfiguration.getFirma().getFirmenNr() == firma
                                    && companyConfiguration.isAutopartEnabled()) {
                                // Gefunden
                                send(companyConfiguration);
                                return ProtocolReturn.OkReturn;
                            }
                        }

                        return ProtocolReturn.ErrorReturn("Firma nicht gefunden, oder Schnittstelle nicht freigegeben");
                    } catch (NumberFormatException e) {
                        return ProtocolReturn.ErrorReturn("Firma nicht angegeben oder nicht numerisch: "
                                + e.getLocalizedMessage());
                    } catch (Exception e) {
                        LOG.error("Der Vorgang startSendAutopartFiles schlug fehl", e);
                        return ProtocolReturn.ErrorReturn("Fehler bei der Ausführung. Bitte Protokoll prüfen! Fehlermeldung: "
                                + e.getLocalizedMessage());
                    }
                } else if ("execute".equalsIgnoreCase(action)) {
                    // Runs the full export for all enabled companies at once, just like the
                    // evening cron job.
                    executeExport();
                    return ProtocolReturn.OkReturn;
                } else if ("import".equalsIgnoreCase(action)) {
                    // Runs the same receive as the cron import.
                    executeImport();
                    return ProtocolReturn.OkReturn;
                } else if ("reimport".equalsIgnoreCase(action)) {
                    // Reimport reads a reimport subfolder of the same debug directory that debug()
                    // writes its copies to.
                    File debugDir = new File(service.getServiceContext()
                            .getWorkDirectory(), "autopart"
                            + File.separatorChar + "debug");
                    File importDir = new File(debugDir, "reimport");
                    if (importDir.exists() && importDir.isDirectory()) {
                        // An empty folder is reported as an error, before the wait and before the
                        // transfer is started.
                        if (importDir.list().length == 0) {
                            return ProtocolReturn.ErrorReturn("Import-Verzeichnis '"
                                    + importDir.getAbsolutePath()
                                    + "' ist leer. Keine daten zum Einspielen vorhanden");
                        }
                        LOG.warn("Starte erneutes Einspielen aller Daten aus dem Verzeichnis '"
                                + importDir.getAbsolutePath()
                                + "'");
                        // The 30 second pause happens before anything is imported. An interrupt
                        // only cuts the wait short.
                        LOG.warn("Warte 30 Sekunden");
                        try {
                            Thread.sleep(30000);
                        } catch (InterruptedException e) {
                        }
                        try {
                            // The transferer hands the files in this folder to this receiver. They
                            // pass through receiveFile, so the generation check also applies here.
                            service.getIaxdTransferer()._startReimport(this, importDir);
                        } finally {
                            // Same reset as in executeImport, so the flag always starts false for
                            // the next run.
                            if (!flagDataImported) {
                                LOG.info("Keine Autopart Daten vorhanden");
                            }
                            flagDataImported = false;
                        }
                        return ProtocolReturn.OkReturn;
                    } else {
                        return ProtocolReturn.ErrorReturn("Import-Verzeichnis '"
                                + importDir.getAbsolutePath()
                                + "' nicht vorhanden. Keine daten zum Einspielen vorhanden");
                    }
                }
            } else {
                // Input whose first character is not a letter, digit, underscore or hyphen does
                // not match the pattern at all.
                return ProtocolReturn.ErrorReturn("Unbekannte action");
            }
        } catch (RuntimeException e) {
            LOG.error("Laufzeitfehler während der Ausführung des externen Befehls: "
                    + input, e);
            return ProtocolReturn.ErrorReturn("Laufzeitfehler");
        }
        // A well-formed action that is none of the four known ones ends here.
        return ProtocolReturn.ErrorReturn("Unbekannter Vorgang");
    }

    /**
     * Called by the import cron job and by the import command. Whether data came in is read from
     * flagDataImported, which receiveFile sets.
     */
    void executeImport() {
        LOG.info("Starte Suchvorgang nach Daten vom IA-XD Server");
        try {
            // Each file the transferer finds goes through accept and receiveFile of this object.
            service.getIaxdTransferer().startReceive(this);
        } finally {
            // The finally block resets the flag even if the receive throws, so the next run starts
            // from false.
            if (!flagDataImported) {
                LOG.info("Keine Autopart Daten vorhanden");
            }
            flagDataImported = false;
        }
    }

    /**
     * Führt den Export der Autopart-Dateien für alle freigegebenen Firmen durch
     */
    void executeExport() {
        LOG.info("Starte den Export der Autopart-Daten");

        // Companies are handled one after another, and all share the same out directory. Because
        // send deletes each file it reads, files from one company are not sent again for the next.
        for (CompanyConfiguration companyConfiguration : service
                .getCompanyConfigurations()) {
            if (companyConfiguration.isAutopartEnabled()) {
                int firma = companyConfiguration.getFirma().getFirmenNr();
                LOG.debug("Export AUTOPART für Firma " + firma);

                try {
                    // Mode 'O' makes the DMS write the outgoing files. PTVERBS is then expected in
                    // the out directory.
                    getDmsProxy().seatAutopart(companyConfiguration.getFirma().getFirmenNr(),
                            Brand.SEAT, 'O');

                    File outFile = new File(autopartOutputPath, FILENAME_SEND_PTVERBS);
                    // Only a non-empty PTVERBS is kept as an outgoing trace file in the database.
                    // An empty or missing file is only logged, and the sending goes on.
                    if (outFile.exists() && outFile.length() != 0) {
                        try {
                            DatabaseFileServer fileServer = service.getServiceFileServer();
                            // Archiving is for later reference only. A failure here is logged as a
                            // warning and does not stop the sending.
                            fileServer
                                    .createDatabaseFileBuilder()
                                        .from(outFile)
                                        .setMediaType("text/plain")
                                        .setCompanyCode(companyConfiguration.getFirma().getFirmenNr())
                                        .withMetadata(fileServer
                                                .createMetadataBuilder()
                                                    .setInterface(Interface.ID0256)
                                                    .setBrand(Brand.SEAT)
                                                    .isTraceFile()
                                                    .setDirection(Metadata.Direction.Outgoing)
                                                    .build())
                                        .build();
                        } catch (DatabaseFileException e) {
                            LOG.warn("Das Speichern der Datei in der Datenbank für spätere Referenzen schlug fehl", e);
                        }
                    } else {
                        LOG.warn("Das DMS hat keine Autopart-Daten (" + FILENAME_SEND_PTVERBS + ") für die Firma " + firma + " erzeugt");
                    }

                    // Sends whatever the DMS left in the out directory, including files other than
                    // PTVERBS.
                    send(companyConfiguration);
                } catch (IOException e) {
                    // Errors are logged per company, and the loop moves on to the next company.
                    LOG.error("Ausführung von Autopart für die Firma " + firma
                            + " gescheitert: " + e.getLocalizedMessage());
                } catch (SpoolerException e) {
                    LOG.error("Ausführung von Autopart für die Firma " + firma
                            + " gescheitert: " + e.getLocalizedMessage());
                } catch (CobolRuntimeException e) {
                    LOG.error("Ausführung von Autopart für die Firma " + firma
                            + " gescheitert: " + e.getLocalizedMessage());
                }
            }
        }

        LOG.info("Export abgeschlossen");
    }

    /**
     * Reads the four outgoing files in a fixed order, wraps each with the company's country code,
     * dealer number and brand letter S, and deletes it from disk. Then it queues them, oldest
     * first. Missing files are skipped, so with none present, nothing is queued.
     */
    private void send(CompanyConfiguration companyConfiguration) throws SpoolerException, UnsupportedEncodingException, FileNotFoundException, IOException {
        File outFile_PTVERBSZ = new File(autopartOutputPath, FILENAME_SEND_PTVERBSZ);
        File outFile_PTVERBSN = new File(autopartOutputPath, FILENAME_SEND_PTVERBSN);

        File outFile_PTVERBS = new File(autopartOutputPath, FILENAME_SEND_PTVERBS);
        File outFile_PTINVS = new File(autopartOutputPath, FILENAME_SEND_PTINVS);

        // The list collects the data objects, so they can be sorted before anything is queued.
        List<AutopartIAXDDataObject> filesToSend = new ArrayList<>();

        if (outFile_PTVERBSZ.exists()) {
            // PTVERBSZ Datei vorhanden

            debug(outFile_PTVERBSZ, FILENAME_SEND_PTVERBSZ + ".txt");
            // The content is read into memory before the file is deleted. The data object carries
            // the text, not the file.
            String content = readFileContent(outFile_PTVERBSZ);
            // The file's last-modified time goes along and is used for the sort below.
            AutopartIAXDDataObject data = new AutopartIAXDDataObject(
                    companyConfiguration.getCountryCode(),
                    companyConfiguration.getDealerNumber(),
                    'S', FILENAME_SEND_PTVERBSZ, content,
                    outFile_PTVERBSZ.lastModified());
            filesToSend.add(data);

            // Deleting here keeps the next export or send from queuing the same file again.
            outFile_PTVERBSZ.delete();
        }

        if (outFile_PTVERBSN.exists()) {
            // PTVERBSN Datei vorhanden

            debug(outFile_PTVERBSN, FILENAME_SEND_PTVERBSN + ".txt");
            String content = readFileContent(outFile_PTVERBSN);
            AutopartIAXDDataObject data = new AutopartIAXDDataObject(
                    companyConfiguration.getCountryCode(),
                    companyConfiguration.getDealerNumber(),
                    'S', FILENAME_SEND_PTVERBSN, content,
                    outFile_PTVERBSN.lastModified());
            filesToSend.add(data);

            outFile_PTVERBSN.delete();
        }

        if (outFile_PTINVS.exists()) {
            // PTINVS Datei vorhanden

            debug(outFile_PTINVS, FILENAME_SEND_PTINVS + ".txt");
            String content = readFileContent(outFile_PTINVS);
            AutopartIAXDDataObject data = new AutopartIAXDDataObject(
                    companyConfiguration.getCountryCode(),
                    companyConfiguration.getDealerNumber(),
                    'S', FILENAME_SEND_PTINVS, content,
                    outFile_PTINVS.lastModified());
            filesToSend.add(data);

            outFile_PTINVS.delete();
        }

        if (outFile_PTVERBS.exists()) {
            // PTVERBS Datei vorhanden

            debug(outFile_PTVERBS, FILENAME_SEND_PTVERBS + ".txt");
            String content = readFileContent(outFile_PTVERBS);
            AutopartIAXDDataObject data = new AutopartIAXDDataObject(
                    companyConfiguration.getCountryCode(),
                    companyConfiguration.getDealerNumber(),
                    'S', FILENAME_SEND_PTVERBS, content,
                    outFile_PTVERBS.lastModified());
            filesToSend.add(data);

            outFile_PTVERBS.delete();
        }

        // Dateien nach Änderungsdatum sortiert versenden
        Collections.sort(filesToSend, new Comparator<AutopartIAXDDataObject>() {
            @Override
            public int compare(AutopartIAXDDataObject o1, AutopartIAXDDataObject o2) {
                // Sorts by ascending modification time. Collections.sort is stable, so files with
                // the same time keep the order PTVERBSZ, PTVERBSN, PTINVS, PTVERBS.
                return Long.compare(o1.getFileDate(), o2.getFileDate());
            }
        });

        // The transferer sends the objects in the order they were queued.
        for (AutopartIAXDDataObject data : filesToSend) {
            service.getIaxdTransferer().enqueueDataTransferObject(data);
        }
    }

    /**
     * Turns a failure to get the DMS proxy into CobolRuntimeException, so callers handle it
     * together with DMS run errors.
     */
    private DMSProxy getDmsProxy() throws CobolRuntimeException {
        try {
            return service.getServerContext().getDmsEngine().getDmsProxy();
        } catch (DMSRuntimeException e) {
            throw new CobolRuntimeException("DMSProxy konnte nicht geladen werden", e);
        }
    }

    /**
     * Stages one incoming file under its plain name (for example PTBESTAS) in the in directory,
     * has the DMS import it for the company, and removes it again. The stored copy in the database
     * carries the full transfer name.
     */
    private void startDMSImport(CompanyConfiguration companyConfiguration, File file, String autopartFilename, String originalFileName)
            throws CobolRuntimeException, CobolRuntimeTimoutException, IOException {
        File importFile = new File(autopartInputPath, autopartFilename);
        // A leftover file from an earlier run must go first. If it cannot be deleted, the import
        // stops with an IOException rather than feeding the DMS old data.
        if (importFile.exists()) {
            if (!importFile.delete()) {
                throw new IOException("Datei " + importFile.getAbsolutePath() + " existiert noch und konnte nicht gelöscht werden");
            }
        }

        // Archiving the incoming file is best effort and happens before the DMS import, so a
        // failed import still leaves a trace copy.
        try {
            // Speichern der Daten in der Datenbank
            DatabaseFileServer fileServer = service.getServiceFileServer();
            fileServer
                    .createDatabaseFileBuilder()
                        .from(file)
                        .setName(originalFileName)
                        .setMediaType("text/plain")
                        .setCompanyCode(companyConfiguration.getFirma().getFirmenNr())
                        .withMetadata(fileServer
                                .createMetadataBuilder()
                                    .setInterface(Interface.ID0256)
                                    .setBrand(Brand.SEAT)
                                    .isTraceFile()
                                    .setDirection(Metadata.Direction.Incoming)
                                    .build())
                        .build();
        } catch (DatabaseFileException e) {
            LOG.warn("Das Speichern der Datei in der Datenbank für spätere Referenzen schlug fehl", e);
        }

        // The copy must be in place before the DMS run, which reads the fixed name from the in
        // directory.
        FileUtils.copy(file, importFile);

        // Mode 'I' starts the DMS import. It throws on failure, and the cleanup below is then
        // skipped.
        getDmsProxy().seatAutopart(companyConfiguration.getFirma().getFirmenNr(),
                Brand.SEAT, 'I');

        // A file that cannot be deleted is only logged. The check at the start of the next import
        // deletes it or fails.
        if (!importFile.delete()) {
            LOG.error("Datei " + importFile.getAbsolutePath() + " konnte nach dem Import nicht gelöscht werden");
        }
    }

    /**
     * Reads the file line by line as ISO-8859-1 and ends every line with "\n", whatever line ends
     * the file used. An empty file gives an empty string.
     */
    private String readFileContent(File file) throws UnsupportedEncodingException, FileNotFoundException, IOException {
        BufferedReader fIn = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), "ISO8859-1"));
        StringBuffer fInContent = new StringBuffer();
        String line = "";
        // readLine drops the line end, so a file whose last line has no line end still gets a
        // trailing "\n".
        while ((line = fIn.readLine()) != null) {
            fInContent.append(line);
            fInContent.append("\n");
        }
        fIn.close();
        return fInContent.toString();
    }

    /**
     * Keeps a timestamped copy in the work directory under autopart/debug, for example
     * <timestamp>_PTVERBS.txt. It does this only when service debugging is on.
     */
    private void debug(File file, String suffixName) {
        if (!service.isDebuggingEnabled()) {
            return;
        }
        String debugFilename = dateFormat.format(new Date()) + "_"
                + suffixName;

        File debugDir = new File(service.getServiceContext()
                .getWorkDirectory(), "autopart"
                + File.separatorChar + "debug");
        // mkdirs also creates autopart if it is missing. An existing directory is left as it is.
        debugDir.mkdirs();

        File debugFile = new File(debugDir, debugFilename);

        try {
            // A failed copy is only logged, so debugging can never stop an import or a send.
            FileUtils.copy(file, debugFile);
        } catch (IOException e) {
            LoggerUtils.error(LOG, "Datei ''{0}'' konnte nicht in das Debugverzeichnis kopiert werden: {1}", file.getAbsolutePath(), e.getLocalizedMessage());
        }
    }

    /**
     * Copies a file that failed to import into autopart/error in the work directory, named with a
     * timestamp and the transfer name. It returns the new file for the log message.
     */
    private File saveForAnalytic(File file, String suffixName) throws IOException {
        // Datei zur späteren Analyse im Fehlerverzeichnis ablegen
        String localFilename = dateFormat.format(new Date())
                + "_" + suffixName;
        File dir = new File(service.getServiceContext().getWorkDirectory(),
                "autopart" + File.separatorChar + "error");
        dir.mkdirs();
        File exportFile = new File(dir, localFilename);
        // Unlike debug, a failed copy is thrown here. The callers in receiveFile catch it and go
        // on with the mail.
        FileUtils.copy(file, exportFile);
        return exportFile;
    }
}
