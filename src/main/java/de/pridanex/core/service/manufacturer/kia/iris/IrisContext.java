/*
 * Runs a per-company SFTP data exchange with the manufacturer. The export path takes two raw files
 * from the DMS, a stock file and a stock-change file, turns them into schema-validated XML and
 * uploads them. The import path downloads reply files and passes delivery notes to the DMS. start
 * loads the JAXB loaders and XSD schemas, registers two cron jobs and a generic servlet receiver,
 * and shutdown removes the jobs and the receiver; both paths depend on start having run. doExports
 * and doImports loop over every DMS company that has the interface enabled and are also reachable
 * through genericServletRequest. configChange checks that each enabled company has dealer number,
 * manufacturer code and SFTP credentials.
 */
package de.pridanex.core.service.manufacturer.kia.iris;

import de.pridanex.api.cron.CronJobData;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.api.mail.Attachment;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.dms.CompanyInformation;
import de.pridanex.core.dms.DMSRuntimeException;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.generic.GenericServlet;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.microservices.filetransfer.DownloadedFile;
import de.pridanex.core.microservices.filetransfer.FileTransferException;
import de.pridanex.core.microservices.filetransfer.Protocol;
import de.pridanex.core.microservices.filetransfer.SimpleFileDownloadParameter;
import de.pridanex.core.microservices.filetransfer.SimpleFileUploadParameter;
import de.pridanex.core.microservices.filetransfer.UploadFile;
import de.pridanex.core.service.AbstractDynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.kia.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.kia.KiaService;
import de.pridanex.core.service.manufacturer.kia.iris.xml.bestand.BusinessPrivateType;
import de.pridanex.core.service.manufacturer.kia.iris.xml.bestand.ContactNoType;
import de.pridanex.core.service.manufacturer.kia.iris.xml.bestand.ContactType;
import de.pridanex.core.service.manufacturer.kia.iris.xml.bestand.ObjectFactory;
import de.pridanex.core.service.manufacturer.kia.iris.xml.bestand.SenderTypeBt;
import de.pridanex.core.service.manufacturer.kia.iris.xml.bestand.SendingSystemType;
import de.pridanex.core.service.manufacturer.kia.iris.xml.bestand.Stock;
import de.pridanex.core.service.manufacturer.kia.iris.xml.bestandsveraenderungen.InventoryChange;
import de.pridanex.core.statics.Environment;
import de.pridanex.core.utils.DateUtils;
import de.pridanex.shared.JAXBContextLoader;
import de.renvofen.commons.JSONUtils;
import de.renvofen.commons.Utils;
import de.renvofen.commons.XMLUtils;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;
import de.lanvotix.globals.mail.NotificationType;
import de.lanvotix.globals.mail.SpecialRecipient;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.db.file.metadata.Metadata;
import de.bravania.shared.service.manufacturer.kia.ConfigurationParameter;

import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.MarshalException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.transform.TransformerException;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.javatuples.Pair;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * IRIS Context
 */
public class IrisContext extends AbstractDynamicSubService<KiaService> implements ConfigurationParameter, GenericServlet {

    private static final Logger LOG = LoggerFactory.getLogger(IrisContext.class);

    /**
     * Read once, when the class loads, from a system property with a built-in default. Import and
     * export both start from this host, and in the test environment each replaces it in a local
     * variable only, so this field never changes at runtime.
     */
    private static final String SFTP_HOST
            = System.getProperty("kia.iris.sftp.host", "sftp2.kia.de");

    /**
     * Generated factory for the stock XML types. It builds the sending-system, sender and contact
     * elements added to the unmarshalled stock, and its class also seeds the stock JAXB context in
     * start.
     */
    private ObjectFactory bestandFactory = new ObjectFactory();
    /**
     * Factory for the stock-change XML types. These live in a separate package, so the stock and
     * stock-change element classes are distinct and cannot be mixed, even where they share simple
     * names.
     */
    private de.pridanex.core.service.manufacturer.kia.iris.xml.bestandsveraenderungen.ObjectFactory bestandsVeraendungFactory = new de.pridanex.core.service.manufacturer.kia.iris.xml.bestandsveraenderungen.ObjectFactory();
    /**
     * Handles returned by the cron engine, kept so shutdown can unregister exactly these jobs.
     * They are null before start and set back to null after a successful removal, so a second
     * shutdown skips them.
     */
    private CronJobData exportJob;
    private CronJobData importJob;
    /**
     * Created in start and null before it. exportAndSendData calls createUnmarshaller and
     * createMarshaller on them without a null check, so an export before start fails with a
     * NullPointerException.
     */
    private JAXBContextLoader bestandJAXBContextClassLoader;
    private JAXBContextLoader bestandsVeraenderungJAXBContextClassLoader;
    /**
     * Compiled XSDs, attached only to the marshallers. Only the XML that is written out gets
     * validated; reading the raw DMS content is not checked against them.
     */
    private Schema bestandSchema;
    private Schema bestandsVeraenderungSchema;

    /**
     * Only stores the owning service. Loaders, schemas, jobs and the receiver are set up in start,
     * not here.
     */
    public IrisContext(KiaService service) {
        super(service);
    }

    /**
     * Order matters: the JAXB loaders and schemas are ready before the cron jobs and the servlet
     * receiver are registered, so a job or request that fires at once already finds them. A
     * missing or invalid XSD aborts start before any job is scheduled.
     */
    @Override
    public void start() throws ServiceException {
        this.bestandJAXBContextClassLoader = JAXBContextLoader.newInstance(new Class[]{bestandFactory.getClass()});
        this.bestandsVeraenderungJAXBContextClassLoader = JAXBContextLoader.newInstance(new Class[]{bestandsVeraendungFactory.getClass()});
        try {
            // A new SchemaFactory is created for each schema. Each compiled Schema is then used
            // only for its own file type.
            SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            bestandSchema = sf.newSchema(Utils.getResourceAsURL("res/service/manufacturer/kia/iris/ASA-ADAM Bestand.xsd"));
            sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            bestandsVeraenderungSchema = sf.newSchema(Utils.getResourceAsURL("res/service/manufacturer/kia/iris/ASA-ADAM Bestandsveraenderungen.xsd"));
        } catch (SAXException e) {
            // SAXException covers both an unreadable resource and an XSD that fails to compile.
            // Either way it is wrapped in a ServiceException, and the service does not start.
            throw new ServiceException("Fehler beim Einladen der IRIS-Schemata", e);
        }

        try {
            // In Quartz syntax (seconds, minutes, hours, day of month, month, day of week) this
            // fires at 21:00 every day. The job class decides what then runs.
            this.exportJob = service.getServerContext().getCronEngine().addQuarzCronJobFlex(IrisExportJob.class, "0 0 21 * * ?");
            // Fires at 06:00, 06:30, 07:00 and 07:30, Monday to Friday. '?' leaves the day of
            // month unset because the day of week is given.
            this.importJob = service.getServerContext().getCronEngine().addQuarzCronJobFlex(IrisImportJob.class, "0 0,30 6,7 ? * MON-FRI");
        } catch (SchedulerException e) {
            throw new ServiceException("Fehler beim Hinzufügen des CronJobs", e);
        }

        // Registered last, so generic requests reach genericServletRequest only after start has
        // finished. The same key is removed again in shutdown.
        service.getServerContext().getGenericMessageReceiverContext().setGenericServerMessageReceiver("KIA::IRIS", this);
    }

    @Override
    public String getSubServiceId() {
        return "IRIS";
    }

    /**
     * Undoes start in reverse: the cron jobs first, then the receiver. Both jobs share one try, so
     * a SchedulerException from removing the export job skips removing the import job. The
     * exception is only logged, and the receiver is still removed.
     */
    @Override
    public void shutdown() {
        try {
            if (exportJob != null) {
                service.getServerContext().getCronEngine().removeCronJob(exportJob);
                exportJob = null;
            }
            if (importJob != null) {
                service.getServerContext().getCronEngine().removeCronJob(importJob);
                importJob = null;
            }
        } catch (SchedulerException e) {
            LOG.error("Fehler während des Entfernens des CronJobs", e);
        }

        // Runs outside the try, so the receiver is unregistered even when a job could not be
        // removed.
        service.getServerContext().getGenericMessageReceiverContext().removeGenericServerMessageReceiver("KIA::IRIS");
    }

    /**
     * Dispatches generic servlet calls by method name. initialExport runs a type 'I' export for
     * one company. doImports and doExports run the same loops as the cron jobs, synchronously,
     * before returning VOID.
     */
    @Override
    public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException {
        switch (method) {
            case "initialExport" -> {
                // The company number comes from the JSON request parameters and is auto-unboxed
                // into an int.
                int company = JSONUtils.getIntOrNull(parameter.getRequestParameter(), "company");
                // Only positive company numbers continue; 0 and negatives fall through to the else
                // branch. A positive number without a configuration is rejected before any export
                // work starts.
                if (company != 0 && company >= 0) { // Ist eine Firma angegeben?
                    CompanyConfiguration companyConfiguration = super.service.getCompanyConfiguration(company);
                    if (companyConfiguration == null) {
                        throw new GenericException("Es wurde eine ungültige oder unbekannte Firma angegeben");
                    }
                    try {
                        // 'I' selects the initial report; the cron-driven doExports uses 'T'.
                        // IrisException is rethrown as a GenericException, so the caller sees the
                        // export failure.
                        exportAndSendData(companyConfiguration, 'I');
                    } catch (IrisException e) {
                        throw new GenericException("Fehler während des Exports der Initialdaten", e);
                    }
                } else {
                    throw new GenericException("Es wurde keine oder eine ungültige Firma angegeben");
                }
                return GenericServletResponse.VOID;
            }

            case "doImports" -> {
                doImports();
                return GenericServletResponse.VOID;
            }

            case "doExports" -> {
                doExports();
                return GenericServletResponse.VOID;
            }
            // Any other method name gives NO_SUCH_METHOD instead of a silent VOID.
            default -> throw new GenericException(ErrorCode.NO_SUCH_METHOD, "Gesuchte Methode nicht gefunden");
        }
    }

    /**
     * Validates the interface settings of every DMS company in the change event. Results are
     * written onto the change entries as Ok or as errors. The settings are applied only when
     * isTest is false.
     */
    @Override
    public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
        for (Firma firma : super.service.getServerContext().getDmsEngine().getFirmen()) {
            // The key is the template with the {company} placeholder, passed together with the
            // company number to get this company's entry.
            ConfigurationChangeEntry entry = event.getConfigurationChangeEntry(firma.getFirmenNr(), "company[{company}].myconnect.iris.enabled");

            // When the new value is true, the entry is first marked Ok and then checked against
            // its four required settings. An error result set below affects the enabled entry
            // again.
            if (entry.getNewValue().getBoolean()) {
                entry.setTestResult(ConfigurationChangeEntry.Result.Ok);

                ConfigurationChangeEntry checkCompanyDealerNumber = event.getConfigurationChangeEntry(firma.getFirmenNr(), "company[{company}].dealer-number");
                ConfigurationChangeEntry checkCompanyHC = event.getConfigurationChangeEntry(firma.getFirmenNr(), "company[{company}].hc");
                ConfigurationChangeEntry checkCompanyAuthUser = event.getConfigurationChangeEntry(firma.getFirmenNr(), "company[{company}].myconnect.iris.sftp-username");
                ConfigurationChangeEntry checkCompanyAuthPass = event.getConfigurationChangeEntry(firma.getFirmenNr(), "company[{company}].myconnect.iris.sftp-password");

                // All four new values must be non-empty: dealer number, manufacturer code, SFTP
                // user and SFTP password. If any one is empty, the whole set is reported as an
                // error.
                if (checkCompanyDealerNumber.getNewValue().isNotEmpty()
                        && checkCompanyHC.getNewValue().isNotEmpty()
                        && checkCompanyAuthUser.getNewValue().isNotEmpty()
                        && checkCompanyAuthPass.getNewValue().isNotEmpty()) {
                    entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
                    checkCompanyAuthUser.setTestResult(ConfigurationChangeEntry.Result.Ok);
                    checkCompanyAuthPass.setTestResult(ConfigurationChangeEntry.Result.Ok);
                } else {
                    // The error is attached to the enabled flag and the two credential keys only.
                    // The dealer-number and manufacturer-code entries get no result here.
                    event.setErrorTestResults(
                            firma.getFirmenNr(),
                            "IRIS in Firma " + firma.getFirmenNr() + " benötigt die Händlernummer, den Herstellercode und Benutzername/Passwort",
                            "company[{company}].myconnect.iris.enabled", "company[{company}].myconnect.iris.sftp-username", "company[{company}].myconnect.iris.sftp-password");
                }
            } else {
                // When the interface is off, the flag and both credentials are accepted whatever
                // their values, so empty credentials never block disabling.
                event.getConfigurationChangeEntry(firma.getFirmenNr(), "company[{company}].myconnect.iris.enabled").setTestResult(ConfigurationChangeEntry.Result.Ok);
                event.getConfigurationChangeEntry(firma.getFirmenNr(), "company[{company}].myconnect.iris.sftp-username").setTestResult(ConfigurationChangeEntry.Result.Ok);
                event.getConfigurationChangeEntry(firma.getFirmenNr(), "company[{company}].myconnect.iris.sftp-password").setTestResult(ConfigurationChangeEntry.Result.Ok);
            }
        }

        // A test run only fills in results; applySettings runs for a real change only.
        if (!isTest) {
            applySettings();
        }
    }

    /**
     * Only logs an info line for each company whose configuration now has the interface enabled.
     * Nothing is started or stopped here, because doExports and doImports read the configuration
     * each time they run.
     */
    private void applySettings() {
        Configuration config = super.service.getServiceContext().getConfiguration();
        for (Firma firma : super.service.getServiceContext().getServerContext().getDmsEngine().getFirmen()) {
            int company = firma.getFirmenNr();
            if (config.getBoolean(company, "company[{company}].myconnect.iris.enabled")) {
                LoggerUtils.info(LOG, "Schnittstelle IRIS für Firma {0} aktiviert", company);
            }
        }
    }

    /**
     * Runs the daily 'T' export for every DMS company with the interface enabled. An IrisException
     * is logged with the company number and the loop moves on, so one company's failure never
     * stops the others.
     */
    protected void doExports() {
        for (Firma firma : super.service.getServiceContext().getServerContext().getDmsEngine().getFirmen()) {
            int company = firma.getFirmenNr();
            CompanyConfiguration companyConfiguration = super.service.getCompanyConfiguration(company);
            // The per-company configuration is the gate. Companies without the interface are
            // skipped without a log line.
            if (companyConfiguration.isIrisEnabled()) {
                try {
                    exportAndSendData(companyConfiguration, 'T');
                } catch (IrisException e) {
                    LOG.error(String.format("[firma: %d] Datenexport abgebrochen", company), e);
                }
            }
        }
    }

    /**
     * Runs the import for each enabled company in turn. Failures are logged per company and do not
     * end the loop, the same as in doExports.
     */
    protected void doImports() {
        for (Firma firma : super.service.getServiceContext().getServerContext().getDmsEngine().getFirmen()) {
            int company = firma.getFirmenNr();
            CompanyConfiguration companyConfiguration = super.service.getCompanyConfiguration(company);
            if (companyConfiguration.isIrisEnabled()) {
                try {
                    receiveAndImportData(companyConfiguration);
                } catch (IrisException e) {
                    LOG.error(String.format("[firma: %d] Datenimport abgebrochen", company), e);
                }
            }
        }
    }

    /**
     * Downloads the reply files for one company and handles each one. Every file is archived and
     * its name parsed, and only delivery notes are handed to the DMS. A finally block uploads each
     * file back to the remote directory, under backup/ when it was handled and under failed/
     * otherwise.
     */
    private void receiveAndImportData(CompanyConfiguration config) throws IrisException {
        final int company = config.getFirma().getFirmenNr();
        final String username = config.getIrisSftpAuthUser();
        final String password = config.getIrisSftpAuthPass();
        final Integer dealerNumber = config.getDealerNumber();
        final String hc = config.getHerstellerCode();

        LOG.info(String.format("[firma: %d] Starte IRIS Datenimport von KIA", company));

        // The credentials, manufacturer code and dealer number are checked before any network
        // access, so a bad configuration fails fast with a specific message. The dealer number is
        // not used afterwards in this method.
        if (!Utils.ensureNotEmpty(username, password)) {
            throw new IrisException("Benutzername und/oder Passwort für die SFTP-Authentifizierung ist leer");
        }

        if (hc == null) {
            throw new IrisException("Der Herstellercode wurde nicht angegeben");
        }

        if (dealerNumber == null) {
            throw new IrisException("Die Händlernummer wurde nicht angegeben");
        }

        DatabaseFileServer fs = super.service.getServiceFileServer();

        String host = SFTP_HOST;
        String u = username;
        String p = password;
        String path = "/iris/export";

        // In the test environment, host, user, password and remote directory are all swapped for
        // the test server. The download and the re-upload below then both use it.
        if (Environment.IS_TEST_ENVIRONMENT) {
            path = "/daten/sftp-test/iris/export";
            LOG.warn("Testumgebung: Setze SFTP-Zugangsdaten auf unseren Testserver. Download erfolgt aus " + path);
            host = System.getProperty("kia.iris.sftp.test-host", "10.0.0.17");
            u = "sftp-test";
            p = "<sftp-test-password>";
        }

        // Prepared before the download so the finally block can always reach it. It starts with no
        // files; files are added only after a successful download. The target directory is set for
        // each file further down.
        SimpleFileUploadParameter uploadParams = new SimpleFileUploadParameter();
        uploadParams.setDelete(false);
        uploadParams.setProtocol(Protocol.SFTP);
        uploadParams.setHost(host);
        uploadParams.setUsername(u);
        uploadParams.setPassword(p);
        uploadParams.setRemotePath(path);

        // Pairs each downloaded file with the upload entry that will return it. The loop below
        // changes the entry's remote path depending on the outcome.
        List<Pair<DownloadedFile, UploadFile>> transferFiles = new ArrayList<>();

        try {
            // Herunterladen der Dateien
            SimpleFileDownloadParameter downloadParams = new SimpleFileDownloadParameter();
            downloadParams.setProtocol(Protocol.SFTP);
            downloadParams.setHost(host);
            downloadParams.setUsername(u);
            downloadParams.setPassword(p);
            downloadParams.setRemotePath(path);
            // The regular expression limits the download to reply file names; other files in the
            // directory are not fetched.
            downloadParams.setFilter("orderReply_.*xml$"); // Filtern nur nach den relevanten Dateien
            // The download is flagged to delete. Each fetched file is then sent back by the final
            // upload, into failed/ or backup/.
            downloadParams.setDelete(true);

            List<DownloadedFile> downloadedFiles = super.service.getServerContext().getFileTransferService().simpleFileDownload(downloadParams);

            LOG.debug(String.format("[firma: %d] Es wurden %d Datei(en) vom Server geladen", company, downloadedFiles.size()));
            int importFiles = 0;
            if (downloadedFiles.size() > 0) {

                for (DownloadedFile downloadedFile : downloadedFiles) {
                    // Every file is queued for upload before any processing, with failed/ as the
                    // default target. A file that is discarded, fails to parse or fails in the DMS
                    // therefore ends up under failed/ unless a later step changes the target.
                    UploadFile uploadFile = new UploadFile(downloadedFile.getPath());
                    uploadFile.setRemotePath(path + "/failed/"); // Falls Fehler im DMS kommen -> Upload mit Fehler
                    uploadParams.addUploadFile(uploadFile);
                    transferFiles.add(Pair.with(downloadedFile, uploadFile));
                }

                // The whole name must match. RECNO is one letter (C, D or S) followed by the digit
                // 2. DLRCD is 3 or 4 digits. TS is 8 digits, an underscore and 4 digits. VBELN is
                // word characters up to the .xml ending.
                Pattern filePattern             = Pattern.compile("orderReply_(?<RECNO>[CDS])2_(?<DLRCD>\\d{3,4})_(?<TS>\\d{8}_\\d{4})_(?<VBELN>\\w+).xml");
                // Matches the TS group: four-digit year, month, day, an underscore, then hour and
                // minute. Eight digits plus four digits fit this pattern exactly.
                DateTimeFormatter filenameTimestamp = DateTimeFormatter.ofPattern("yyyyMMdd'_'HHmm");

                for (Pair<DownloadedFile, UploadFile> transferFile : transferFiles) {
                    // 1. Brauchbare Datei
                    final Path downloadfile = transferFile.getValue0().getPath();
                    LOG.debug(String.format("[firma: %d] Erzeuge Pretty-Print der Datei %s'", company, downloadfile));
                    // Re-indents the XML in place with an indent of 2 before archiving and import,
                    // so both see the formatted file. A TransformerException from this call leaves
                    // the try and aborts all remaining files.
                    XMLUtils.indentInFile(downloadfile, 2);

                    // 2. Datei importieren
                    final UploadFile uploadFile = transferFile.getValue1();
                    // Relative to the DMS base path, used only in log messages.
                    final Path relPath = super.service.getServerContext().getDmsEngine().getBasePath().relativize(downloadfile);

                    LOG.debug(String.format("[firma: %d] Prüfen der geladenen Datei %s", company, relPath));

                    // Speicherung der Originaldatei
                    try {
                        // Archived before the name check, so even files that are later discarded
                        // leave an incoming trace copy. Unlike the export's raw copies, no
                        // auto-delete period is set.
                        fs.createDatabaseFileBuilder()
                                .from(downloadfile)
                                .setCompanyCode(company)
                                .setMediaType("text/xml")
                                .withMetadata(fs.createMetadataBuilder()
                                        .setDirection(Metadata.Direction.Incoming)
                                        .setInterface(Interface.ID0452)
                                        .setBrand(Brand.KIA)
                                        .isTraceFile()
                                        .withDescription("Importdaten von IRIS")
                                        .build())
                                .build();
                    } catch (DatabaseFileException e) {
                        LOG.warn(String.format("[firma: %d] Fehler beim Speichern der Daten in der Datenbank", company), e);
                        // Dieser Fehler ist nicht sachrelevant und wirkt sich nicht auf den Ablauf aus
                    }

                    // Only the file name is matched, not its directory. A mismatch skips the file,
                    // which keeps failed/ as its upload target.
                    Matcher m = filePattern.matcher(downloadfile.getFileName().toString());
                    if (!m.matches()) {
                        LOG.error(String.format("[firma: %d] Datei %s entspricht nicht dem erwarteten Dateinamenformat. Datei wird verworfen", company, relPath));
                        continue;
                    }
                    int fileDealerNumber = 0;
                    LocalDateTime fileTS = null;
                    String fileOrderNumber = null;
                    ImportFileType fileType = null;
                    // Any failure while reading the groups rejects the file the same way as a name
                    // mismatch: an unparsable timestamp, an out-of-range number or an unknown type
                    // letter.
                    try {
                        String fileTypeShort = m.group("RECNO");
                        // Leading zeros are dropped: DLRCD "0123" gives 123. The value is used
                        // only for the debug log below and is not compared with the configured
                        // dealer number.
                        fileDealerNumber = Integer.parseInt(m.group("DLRCD"));
                        fileTS = LocalDateTime.parse(m.group("TS"), filenameTimestamp);
                        fileOrderNumber = m.group("VBELN");

                        // Datei-Typ
                        fileType = null;

                        // Maps the type letter to the enum. The pattern already allows only C, D
                        // or S, so the default branch is a second check that ends in the catch
                        // above.
                        switch (fileTypeShort) {
                            case "C" -> fileType = ImportFileType.ORDER_CONFIRMATION;
                            case "D" -> fileType = ImportFileType.DELIVERY_NOTE;
                            case "S" -> fileType = ImportFileType.INVOICE;
                            default -> {
                                throw new IllegalArgumentException("Dateityp " + fileTypeShort + " ist unbekannt");
                            }
                        }

                    } catch (Exception e) {
                        LOG.error(String.format(
                                "[firma: %d] Formatfehler: Datei %s entspricht nicht dem erwarteten Dateinamenformat. Datei wird verworfen", company, relPath), e);
                        continue;
                    }

                    LOG.debug(String.format("[firma:%d, file:%s] Erkannte Daten -> Typ:%s, Händlernummer:%s, Datum:%s, Ordernummer:%s", company, relPath.getFileName(), fileType,
                            CompanyConfiguration.dealerNumberFormat.format(fileDealerNumber),
                            DateUtils.dateTimeFormatter_DefaultFullDateWithShortTime.format(fileTS), fileOrderNumber));

                    // Relevanz der Datei
                    if (fileType != ImportFileType.DELIVERY_NOTE) {
                        // Only delivery notes (type D) go to the DMS. Order confirmations and
                        // invoices are sent to backup/ without being imported and do not raise the
                        // import counter.
                        LOG.debug(String.format("[firma:%d, file:%s] Dateityp %s wird nicht importiert bzw nicht unterstützt. Datei wird verworfen", company, relPath.getFileName(), fileType));
                        uploadFile.setRemotePath(path + "/backup/");
                        continue;
                    }

                    try {
                        // The DMS proxy gets the company number, the manufacturer code and only
                        // the bare file name, not the full path.
                        service.getServerContext().getDmsEngine().getDmsProxy().irisImport(company, hc, downloadfile.getFileName().toString());

                        // The target moves to backup/ only after the DMS call returns. If the call
                        // throws, the file keeps failed/ and is not counted.
                        uploadFile.setRemotePath(path + "/backup/");
                        importFiles++;
                    } catch (DMSRuntimeException | CobolRuntimeException e) {
                        // A DMS or COBOL runtime error affects only this file. The loop continues
                        // with the next one, and the file goes back under failed/.
                        LOG.error(String.format("[firma: %d, file:%s] Lieferschein '%s' konnte nicht erfolgreich eingespielt werden", company, relPath.getFileName(), fileOrderNumber), e);
                        continue;
                    }

                    LOG.info(String.format("[firma: %d] Lieferschein '%s' erfolgreich eingespielt", company, fileOrderNumber));
                }
            }
            // The summary shows the number of imported delivery notes, or "keine" for zero. The
            // noun is singular only for exactly 1, so 1 gives "1 Lieferschein" and 3 gives "3
            // Lieferscheine".
            LOG.info(String.format("[firma: %d] Vorgang abgeschlossen. Es wurden %s %s eingespielt", company, importFiles > 0 ? "" + importFiles : "keine", importFiles == 1 ? "Lieferschein" : "Lieferscheine"));
        } catch (IOException | FileTransferException | TransformerException e) {
            // Download, pretty-print and transfer errors stop all further processing for this
            // company. Files already handled keep their adjusted target, and the finally block
            // still runs.
            throw new IrisException(String.format("[firma: %d] Fehler beim Abruf der Daten vom SFTP-Server von Kia", company), e);
        } finally {
            // hochladen der Dateien
            if (uploadParams.getUploadFiles().size() > 0) {
                // Runs on success and on failure. Every file queued so far is uploaded in one call
                // to its chosen directory. A failing upload is only logged and does not change the
                // import result.
                try {
                    service.getServerContext().getFileTransferService().simpleFileUpload(uploadParams);
                } catch (Exception e) {
                    LOG.warn(String.format("[firma: %d] Abschließender Upload der verarbeiteten Dateien zu KIA fehlgeschlagen. Dies hat keinen Einfluss auf unsere Verarbeitung, die Dateien landen so nur nicht im \"backup\" oder \"files\" Order auf KIA-Seite", company), e);
                }
            }
        }
    }

    /**
     * Builds and sends the two outgoing files for one company. exportType 'I' is the initial
     * report and 'T' the daily report; any other value is rejected. The DMS writes both files,
     * this method enriches and validates each one in place, archives raw and final versions,
     * uploads both over SFTP and always deletes the local files at the end.
     */
    private void exportAndSendData(CompanyConfiguration config, char exportType) throws IrisException {
        final String exportTypeName;
        // The type is checked first, before any configuration is read. exportTypeName is used in
        // every later log and error message.
        switch (exportType) {
            case 'I' -> {
                exportTypeName = "Initialmeldung";
            }
            case 'T' -> {
                exportTypeName = "Tagesmeldung";
            }
            default -> {
                throw new IrisException("Unbekannter Export-Typ '" + exportType + "'. Es ist nur 'T' oder 'I' erlaubt");
            }
        }
        // Init
        final int company = config.getFirma().getFirmenNr();
        final String username = config.getIrisSftpAuthUser();
        final String password = config.getIrisSftpAuthPass();
        final Integer dealerNumber = config.getDealerNumber();
        final String hc = config.getHerstellerCode();

        LOG.info(String.format("[firma: %d, typ: %s] Führe IRIS Export aus", company, exportTypeName));

        // The same precondition checks as the import, in the same order: credentials, manufacturer
        // code, dealer number.
        if (!Utils.ensureNotEmpty(username, password)) {
            throw new IrisException("Benutzername und/oder Passwort für die SFTP-Authentifizierung ist leer");
        }

        if (hc == null) {
            throw new IrisException("Der Herstellercode wurde nicht angegeben");
        }

        if (dealerNumber == null) {
            throw new IrisException("Die Händlernummer wurde nicht angegeben");
        }

        DatabaseFileServer fs = super.service.getServiceFileServer();

        // Fetched once and used for the sender block of both files.
        CompanyInformation companyInfo = super.service.getServerContext().getDmsEngine().getCompanyInformation(company);

        // Erstellung Kia-XMLs
        Path exportBestand = null;
        Path exportBestandsVeraendung = null;
        Unmarshaller unmarshaller = null;
        Marshaller marshaller = null;
        try {
            // The DMS creates both export files locally and returns their paths as a pair: value0
            // is the stock file and value1 the stock-change file.
            try {
                // Erstellen der XMLs über das DMS
                Pair<Path, Path> result = super.service.getServerContext().getDmsEngine().getDmsProxy().irisExport(company, hc, exportType);
                exportBestand             = result.getValue0();
                exportBestandsVeraendung  = result.getValue1();
            } catch (CobolRuntimeException e) {
                // Status 51 is treated as "no data to export": it is logged at info level and the
                // method returns. Both paths are still null, so the finally block deletes nothing,
                // and the completion log at the end is not written.
                if (e.getStatusCode() == 51) {
                    LOG.info(String.format("[firma: %d, typ: %s] Keine Daten für den Export vorhanden", company, exportTypeName));
                    return;
                }
                // Any other COBOL status aborts the export with the original exception attached.
                throw new IrisException(String.format("[firma: %d, typ: %s] Fehler beim Export der Daten aus dem DMS", company, exportTypeName), e);
            }

            // Bearbeitung der Bestandsdatei
            try {
                // Eigenständige Speicherung der Exportdatei
                try {
                    // The raw DMS output is archived before it is overwritten by the marshaller
                    // below, with a seven-day auto-delete and Local direction. A storage failure
                    // is only logged.
                    fs.createDatabaseFileBuilder()
                            .from(exportBestand)
                            .setCompanyCode(company)
                            .setMediaType("text/xml")
                            .autoDeleteIn(Duration.ofDays(7))
                            .withMetadata(fs.createMetadataBuilder()
                                    .setDirection(Metadata.Direction.Local)
                                    .setInterface(Interface.ID0452)
                                    .setBrand(Brand.KIA)
                                    .isTraceFile()
                                    .withDescription("Bestand Kia (DMS-ROH-Export)")
                                    .build())
                            .build();
                } catch (DatabaseFileException e) {
                    LOG.warn(String.format("[firma: %d, typ: %s] Fehler beim Speichern der Daten in der Datenbank", company, exportTypeName), e);
                    // Dieser Fehler ist nicht sachrelevant und wirkt sich nicht auf den Ablauf aus
                }

                LOG.debug(String.format("[firma: %d, typ: %s] IRIS Verarbeitung (Bestand)", company, exportTypeName));

                // The raw DMS content is wrapped in a stock root element before unmarshalling, so
                // its elements are parsed as the children of that root. The file is read as
                // cp1252.
                String xml = String.format("<stock>%s</stock>", Utils.readFileContentAsString(exportBestand.toFile(), Charset.forName("cp1252")));
                StringReader in = new StringReader(xml);
                // A new unmarshaller for each run, without a schema, so the raw content is not
                // validated on reading.
                unmarshaller = bestandJAXBContextClassLoader.createUnmarshaller();
                Stock stock = (Stock) unmarshaller.unmarshal(in);

                // Sending-system details come from the running system's DMS name and version and
                // the vendor contact data.
                SendingSystemType sendingSystem = bestandFactory.createSendingSystemType();
                sendingSystem.setGeneratingSoftware(super.service.getServerContext().getSystemInformation().getDmsName());
                sendingSystem.setVersion(super.service.getServerContext().getSystemInformation().getDmsVersion().toString());
                sendingSystem.setSupportMail(super.service.getServerContext().getSystemInformation().getVendorMail());
                sendingSystem.setSupport(super.service.getServerContext().getSystemInformation().getVendorPhone());
                sendingSystem.setAdamVersion("4.6");
                stock.setSendingSystem(sendingSystem);

                // Anpassen der Bestellerdaten
                SenderTypeBt sender = bestandFactory.createSenderTypeBt();
                // The dealer number is formatted with the shared dealerNumberFormat. The same
                // string is used again as the unique id below.
                sender.setCustomerNumber(CompanyConfiguration.dealerNumberFormat.format(dealerNumber.longValue()));
                sender.setAddressFormat("DE");
                sender.setSalutation("Autohaus");
                sender.setCustomerType("D");
                sender.setSurname(companyInfo.getName());
                sender.setNameSuffix(companyInfo.getName2());
                sender.setStreet(companyInfo.getStreet());
                sender.setZipCode(companyInfo.getZipCode());
                sender.setCity(companyInfo.getCity());
                sender.setCountry("DE");
                sender.setPhone(companyInfo.getTelephone());
                // getEmail is dereferenced with toString, so it is called only when present.
                // Phone, name and address fields are passed on as they are, null included.
                if (companyInfo.getEmail() != null) { // Nur aufrufen wenn nicht null (Schutz)
                    sender.setEmail(companyInfo.getEmail().toString());
                }
                sender.setTaxNumber(companyInfo.getTaxNumber());
                sender.setVatIDNumber(companyInfo.getVatNumber());

                // A contact block is attached only if there is a phone number or an email address.
                // With neither, addContact stays false and the sender gets no contact information.
                ContactType contact = bestandFactory.createContactType();
                ContactNoType contactNoType = null;
                boolean addContact = false;
                if (companyInfo.getTelephone() != null) {
                    contactNoType = bestandFactory.createContactNoType();
                    // Phone and email entries are both marked as type B.
                    contactNoType.setType(BusinessPrivateType.B);
                    contactNoType.setValue(companyInfo.getTelephone());
                    contact.getTelephone().add(contactNoType);
                    addContact = true;
                }

                if (companyInfo.getEmail() != null) {
                    contactNoType = bestandFactory.createContactNoType();
                    contactNoType.setType(BusinessPrivateType.B);
                    contactNoType.setValue(companyInfo.getEmail().toString());
                    contact.getEmail().add(contactNoType);
                    addContact = true;
                }
                if (addContact) {
                    sender.setContactInformation(contact);
                }

                // Zusatzdaten für IRIS begründen
                sender.setUniqueId(CompanyConfiguration.dealerNumberFormat.format(dealerNumber.longValue()));
                // The unique id is set before the sender is attached to the stock.
                stock.setSender(sender);

                // The creation timestamp is the local time at the moment of building, not the time
                // of the DMS export.
                stock.setCreationDateTime(XMLUtils.createXMLGregorianCalendar(LocalDateTime.now()));

                // Export durchführen
                marshaller = bestandJAXBContextClassLoader.createMarshaller(false);
                // Attaching the schema makes marshal validate the output. A validation failure
                // comes out as a MarshalException.
                marshaller.setSchema(bestandSchema);
                // Writes over the raw file at the same path, so the later upload and the outgoing
                // archive copy both use the enriched, validated version.
                marshaller.marshal(stock, exportBestand.toFile());

                try {
                    // The final file is archived as Outgoing, without an auto-delete period,
                    // unlike the raw copy.
                    fs.createDatabaseFileBuilder()
                            .from(exportBestand)
                            .setCompanyCode(company)
                            .setMediaType("text/xml")
                            .withMetadata(fs.createMetadataBuilder()
                                    .setDirection(Metadata.Direction.Outgoing)
                                    .setInterface(Interface.ID0452)
                                    .setBrand(Brand.KIA)
                                    .isTraceFile()
                                    .withDescription("Bestand Kia")
                                    .build())
                            .build();
                } catch (DatabaseFileException e) {
                    LOG.warn(String.format("[firma: %d, typ: %s] Fehler beim Speichern der Daten in der Datenbank", company, exportTypeName), e);
                    // Dieser Fehler ist nicht sachrelevant und wirkt sich nicht auf den Ablauf aus
                }
            } catch (MarshalException e) {
                // Validierung fehlgeschlagen, Fehlermail versenden und Exzeption werfen
                super.service.getServerContext().getMailEngine().sendNotification(
                        NotificationType.Error,
                        SpecialRecipient.VENDOR,
                        "KIA::IRIS",
                        "Validierungsfehler der Bestandsdatei (" + exportTypeName + ")",
                        "Beim Validieren der Bestandsdatei für den IRIS-Export kam es zum nachfolgenden Fehler",
                        e,
                        Attachment.fromPaths(exportBestand));

                // MarshalException is caught before the broader JAXBException. A validation
                // failure therefore sends an error notification to the vendor, with the stock file
                // attached, before aborting. The stock-change file is then not processed and
                // nothing is uploaded.
                throw new IrisException(String.format("[firma: %d, typ: %s] Fehler bei der Validierung der Bestands-Datei", company, exportTypeName), e);
            } catch (JAXBException e) {
                // Other JAXB errors, such as an unmarshal failure on the raw content, abort
                // without a notification.
                throw new IrisException(String.format("[firma: %d, typ: %s] Fehler bei der XML-Verarbeitung der Bestands-Datei", company, exportTypeName), e);
            } catch (IOException e) {
                // Reading the raw file failed, so the export stops before any upload.
                throw new IrisException(String.format("[firma: %d, typ: %s] Fehler beim Einladen der Bestands-Datei", company, exportTypeName), e);
            }

            // Bearbeitung der Bestandsveränderungsdatei
            try {
                // Eigenständige Speicherung der Exportdatei
                try {
                    // Runs only after the stock file has been fully processed. The raw
                    // stock-change output is archived with the same seven-day auto-delete and
                    // Local direction.
                    fs.createDatabaseFileBuilder()
                            .from(exportBestandsVeraendung)
                            .setCompanyCode(company)
                            .setMediaType("text/xml")
                            .autoDeleteIn(Duration.ofDays(7))
                            .withMetadata(fs.createMetadataBuilder()
                                    .setDirection(Metadata.Direction.Local)
                                    .setInterface(Interface.ID0452)
                                    .setBrand(Brand.KIA)
                                    .isTraceFile()
                                    .withDescription("Bestandsveränderung Kia (DMS-ROH-Export)")
                                    .build())
                            .build();
                } catch (DatabaseFileException e) {
                    LOG.warn(String.format("[firma: %d, typ: %s] Fehler beim Speichern der Daten in der Datenbank", company, exportTypeName), e);
                    // Dieser Fehler ist nicht sachrelevant und wirkt sich nicht auf den Ablauf aus
                }

                // Bearbeitung der Bestandsveränderungsdatei
                LOG.debug(String.format("[firma: %d, typ: %s] IRIS Verarbeitung (Bestandsveränderung)", company, exportTypeName));

                // The same wrapping as for the stock file, with an inventoryChange root element,
                // again read as cp1252.
                String xml = String.format("<inventoryChange>%s</inventoryChange>", Utils.readFileContentAsString(exportBestandsVeraendung.toFile(), Charset.forName("cp1252")));
                StringReader in = new StringReader(xml);
                unmarshaller = bestandsVeraenderungJAXBContextClassLoader.createUnmarshaller();
                InventoryChange change = (InventoryChange) unmarshaller.unmarshal(in);

                // Mirrors the stock block with the generated types of the stock-change package.
                // Both blocks must be changed together to keep the two files' sender data in step.
                de.pridanex.core.service.manufacturer.kia.iris.xml.bestandsveraenderungen.SendingSystemType sendingSystem = bestandsVeraendungFactory.createSendingSystemType();
                sendingSystem.setGeneratingSoftware(super.service.getServerContext().getSystemInformation().getDmsName());
                sendingSystem.setVersion(super.service.getServerContext().getSystemInformation().getDmsVersion().toString());
                sendingSystem.setSupportMail(super.service.getServerContext().getSystemInformation().getVendorMail());
                sendingSystem.setSupport(super.service.getServerContext().getSystemInformation().getVendorPhone());
                // Uses the same literal as the stock file's sending system.
                sendingSystem.setAdamVersion("4.6");
                change.setSendingSystem(sendingSystem);

                // Anpassen der Bestellerdaten
                de.pridanex.core.service.manufacturer.kia.iris.xml.bestandsveraenderungen.SenderTypeBt sender = bestandsVeraendungFactory.createSenderTypeBt();
                // The same formatted dealer number as in the stock file, for both customer number
                // and unique id.
                sender.setCustomerNumber(CompanyConfiguration.dealerNumberFormat.format(dealerNumber.longValue()));
                sender.setAddressFormat("DE");
                sender.setSalutation("Autohaus");
                sender.setCustomerType("D");
                sender.setSurname(companyInfo.getName());
                sender.setNameSuffix(companyInfo.getName2());
                sender.setStreet(companyInfo.getStreet());
                sender.setZipCode(companyInfo.getZipCode());
                sender.setCity(companyInfo.getCity());
                sender.setCountry("DE");
                sender.setPhone(companyInfo.getTelephone());
                // The same null guard as in the stock file, so a missing email address never
                // reaches toString.
                if (companyInfo.getEmail() != null) { // Nur aufrufen wenn nicht null (Schutz)
                    sender.setEmail(companyInfo.getEmail().toString());
                }
                sender.setTaxNumber(companyInfo.getTaxNumber());
                sender.setVatIDNumber(companyInfo.getVatNumber());

                de.pridanex.core.service.manufacturer.kia.iris.xml.bestandsveraenderungen.ContactType contact = bestandsVeraendungFactory.createContactType();
                de.pridanex.core.service.manufacturer.kia.iris.xml.bestandsveraenderungen.ContactNoType contactNoType = null;
                boolean addContact = false;
                if (companyInfo.getTelephone() != null) {
                    contactNoType = bestandsVeraendungFactory.createContactNoType();
                    contactNoType.setType(de.pridanex.core.service.manufacturer.kia.iris.xml.bestandsveraenderungen.BusinessPrivateType.B);
                    contactNoType.setValue(companyInfo.getTelephone());
                    contact.getTelephone().add(contactNoType);
                    addContact = true;
                }

                if (companyInfo.getEmail() != null) {
                    contactNoType = bestandsVeraendungFactory.createContactNoType();
                    contactNoType.setType(de.pridanex.core.service.manufacturer.kia.iris.xml.bestandsveraenderungen.BusinessPrivateType.B);
                    contactNoType.setValue(companyInfo.getEmail().toString());
                    contact.getEmail().add(contactNoType);
                    addContact = true;
                }
                if (addContact) {
                    sender.setContactInformation(contact);
                }

                change.setSender(sender);

                // Zusatzdaten für IRIS begründen
                sender.setUniqueId(CompanyConfiguration.dealerNumberFormat.format(dealerNumber.longValue()));
                // Timestamped separately, so the two files can differ slightly in creation time.
                change.setCreationDateTime(XMLUtils.createXMLGregorianCalendar(LocalDateTime.now()));

                // Export durchführen
                marshaller = bestandsVeraenderungJAXBContextClassLoader.createMarshaller(false);
                // The stock-change schema validates this marshal in the same way; a failure
                // becomes a MarshalException.
                marshaller.setSchema(bestandsVeraenderungSchema);
                // Overwrites the raw stock-change file in place, as with the stock file.
                marshaller.marshal(change, exportBestandsVeraendung.toFile());

                try {
                    // The outgoing archive copy of the final stock-change file, without
                    // auto-delete.
                    fs.createDatabaseFileBuilder()
                            .from(exportBestandsVeraendung)
                            .setCompanyCode(company)
                            .setMediaType("text/xml")
                            .withMetadata(fs.createMetadataBuilder()
                                    .setDirection(Metadata.Direction.Outgoing)
                                    .setInterface(Interface.ID0452)
                                    .setBrand(Brand.KIA)
                                    .isTraceFile()
                                    .withDescription("Bestandsveränderung Kia")
                                    .build())
                            .build();
                } catch (DatabaseFileException e) {
                    LOG.warn(String.format("[firma: %d, typ: %s] Fehler beim Speichern der Daten in der Datenbank", company, exportTypeName), e);
                    // Dieser Fehler ist nicht sachrelevant und wirkt sich nicht auf den Ablauf aus
                }

            } catch (MarshalException e) {
                // Validierung fehlgeschlagen, Fehlermail versenden und Exzeption werfen
                super.service.getServerContext().getMailEngine().sendNotification(
                        NotificationType.Error,
                        SpecialRecipient.VENDOR,
                        "KIA::IRIS",
                        "Validierungsfehler der Bestandsveränderungsdatei (" + exportTypeName + ")",
                        "Beim Validieren der Bestandsveränderungsdatei für den IRIS-Export kam es zum nachfolgenden Fehler",
                        e,
                        Attachment.fromPaths(exportBestandsVeraendung));

                // As for the stock file: the vendor is notified with this file attached, then the
                // export aborts before the upload. The stock file was already processed but is not
                // sent.
                throw new IrisException(String.format("[firma: %d, typ: %s] Fehler bei der Validierung der Bestandsveränderungs-Datei", company, exportTypeName), e);
            } catch (JAXBException e) {
                // Non-validation JAXB errors abort without a notification.
                throw new IrisException(String.format("[firma: %d, typ: %s] Fehler bei der XML-Verarbeitung der Bestandsveränderungs-Datei", company, exportTypeName), e);
            } catch (IOException e) {
                // An unreadable raw stock-change file aborts before any upload.
                throw new IrisException(String.format("[firma: %d, typ: %s] Fehler beim Einladen der Bestandsveränderungs-Datei", company, exportTypeName), e);
            }

            try {
                // Both sizes are logged in human-readable form before the upload. An IOException
                // here is only logged and does not stop the upload.
                LOG.info(String.format("[firma: %d, typ: %s] Bestands-Datei (Größe: %s) und Bestandsveränderungs-Datei (Größe: %s) erfolgreich exportiert. Upload wird jetzt durchgeführt",
                        company, exportTypeName,
                        Utils.humanReadableByteCount(Files.size(exportBestand), false),
                        Utils.humanReadableByteCount(Files.size(exportBestandsVeraendung), false)));
            } catch (IOException e) {
                LOG.error("Fehler bei der Ermittlung der Dateigröße", e);
            }

            // Both files are uploaded only after both have been validated, so the remote side
            // never receives just one of them from this run.
            try {
                // Übertragung an Kia
                String host = SFTP_HOST;
                String u = username;
                String p = password;
                // The production upload directory.
                String path = "/iris/import";

                // In the test environment the remote path is set to null, so the upload goes to
                // the server's root directory, as the log says.
                if (Environment.IS_TEST_ENVIRONMENT) {
                    LOG.warn("Testumgebung: Setze SFTP-Zugangsdaten auf unseren Testserver. Upload erfolgt in den Root");
                    host = System.getProperty("kia.iris.sftp.test-host", "10.0.0.17");
                    u = "sftp-test";
                    p = "<sftp-test-password>";
                    path = null;
                }

                // One upload call carries both files, with the same connection data for each.
                SimpleFileUploadParameter upload = new SimpleFileUploadParameter();
                upload.setDelete(false);
                upload.setProtocol(Protocol.SFTP);
                upload.setHost(host);
                upload.setUsername(u);
                upload.setPassword(p);
                upload.setRemotePath(path);
                upload.addUploadFile(new UploadFile(exportBestand));
                upload.addUploadFile(new UploadFile(exportBestandsVeraendung));
                service.getServerContext().getFileTransferService().simpleFileUpload(upload);
            } catch (IOException | FileTransferException e) {
                // A failed upload aborts with an IrisException. The local files are still deleted
                // in the finally block, so nothing from this run is kept for another try.
                throw new IrisException(String.format("[firma: %d, typ: %s] Fehler beim Versand der Daten an den SFTP-Server von Kia", company, exportTypeName), e);
            }
        } finally {
            // aufräumen
            if (exportBestand != null) {
                // Cleanup runs on success, on errors and on the status-51 return. Each path is
                // deleted only if the DMS returned it, and a failed delete is only logged.
                try {
                    Files.delete(exportBestand);
                } catch (IOException e) {
                    LOG.warn(String.format("[firma: %d, typ: %s] Konnte Datei '%s' nicht löschen", company, exportTypeName, exportBestand.toAbsolutePath()), e);
                }
            }
            // Deleted in its own try, so a failure on the first file does not keep this one.
            if (exportBestandsVeraendung != null) {
                try {
                    Files.delete(exportBestandsVeraendung);
                } catch (IOException e) {
                    LOG.warn(String.format("[firma: %d, typ: %s] Konnte Datei '%s' nicht löschen", company, exportTypeName, exportBestandsVeraendung.toAbsolutePath()), e);
                }
            }
        }

        // Reached only when no exception was thrown and the status-51 early return was not taken.
        LOG.info(String.format("[firma: %d, typ: %s] IRIS Export abgeschlossen", company, exportTypeName));
    }
}
