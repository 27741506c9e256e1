/*
 * Accepts print requests through a generic servlet interface, keeps each job in an in-memory map
 * under a sequential id and runs it on a background task. The background run asks the DMS to
 * print. For variations that produce a PDF, it then polls the spool directory for <id>.pdf and
 * possibly <id>.xml, may embed the XML in the PDF, and stores the files in the file server.
 * Clients poll getJob for the status, the ids of the result files and the last message. Finished
 * jobs expire one day after their last change.
 */
package de.pridanex.core.microservices.printserver;

import de.pridanex.api.client.LoginSession;
import de.pridanex.core.ServerContext;
import de.pridanex.core.dms.DMSProxy;
import de.pridanex.core.dms.records.ERechnungSettings;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.generic.JSONMethodResponse;
import de.pridanex.core.microservices.Microservice;
import de.pridanex.core.utils.Utils;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;
import de.lanvotix.generic.GlobalServiceNames;
import de.lanvotix.globals.print.DocumentPart;
import de.lanvotix.globals.print.DocumentType;
import de.lanvotix.globals.print.PrintState;
import de.lanvotix.globals.print.PrintVariation;
import de.bravania.shared.db.file.DatabaseFileBuilder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.mustangproject.ZUGFeRD.IZUGFeRDExporter;
import org.mustangproject.ZUGFeRD.ZUGFeRDExporterFromA3;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Modul "Core::Print": Druckaufträge der Clients. Ein Auftrag durchläuft die {@link PrintState}:
 * das DMS druckt das Dokument (bei PDF, Vorschau und Mail auf den PDF-Drucker, der die Datei
 * &lt;Auftrags-ID&gt;.pdf in das PDF-Spool-Verzeichnis schreibt), das PDF wird abgewartet, bei
 * aktiver E-Rechnung zusätzlich die XML-Datei &lt;Auftrags-ID&gt;.xml (im Format ZUGFeRD in das PDF
 * eingebettet), dann werden die Dateien im Dateiserver abgelegt.
 */
public class PrintService implements Microservice {

    private static final Logger LOG = LoggerFactory.getLogger(PrintService.class);

    /** Nicht archivierte PDFs werden nach so vielen Tagen aus dem Dateiserver gelöscht */
    static final int TEMPORARY_FILE_DAYS = 7;

    /**
     * Polling limits for waitForFile, each counted from the start of its own wait: ten minutes for
     * the PDF, one minute for the e-invoice XML.
     */
    static final Duration PDF_TIMEOUT = Duration.ofMinutes(10);
    static final Duration XML_TIMEOUT = Duration.ofMinutes(1);

    /** Format der E-Rechnung, deren XML-Datei in das PDF eingebettet wird */
    static final String ZUGFERD = "ZUGFERD";

    private final ServerContext serverContext;
    private final PDFDriver pdfDriver;
    /**
     * Shared between request threads and background tasks, hence a concurrent map; entries are
     * only removed by removeOldJobs, which runs when a new job is created.
     */
    private final Map<Integer, PrintJobDto> jobs = new ConcurrentHashMap<>();
    /**
     * Ids start at 1 for each service instance and are kept only in memory.
     */
    private final AtomicInteger nextJobId = new AtomicInteger(1);

    public static void installGenericService(ServerContext serverContext) {
        PrintService printService = new PrintService(serverContext);
        serverContext.getGenericMessageReceiverContext().setGenericServerMessageReceiver(printService.getModuleName(), printService);
        // Die Prüfung des Druckers wartet unter Windows auf die Druck-API und hält den Start nicht auf
        Utils.submit(() -> {
            printService.pdfDriver.start();
            return null;
        });
    }

    PrintService(ServerContext serverContext) {
        this.serverContext = serverContext;
        this.pdfDriver = new BIPDFDriver(serverContext, this);
    }

    @Override
    public String getModuleName() {
        return GlobalServiceNames.PridaNex.CorePrintService;
    }

    /**
     * Verzeichnis, in das der PDF-Drucker die erzeugten PDF-Dateien schreibt.
     */
    public File getPDFSpoolPath() {
        // mkdirs runs on every call so the directory exists before it is used; its return value is
        // not checked.
        File spoolPath = new File(serverContext.getServerProperties().getSpoolPath(), "pdf");
        spoolPath.mkdirs();
        return spoolPath;
    }

    @Override
    public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException {
        JSONObject params = parameter.getRequestParameter();
        JSONMethodResponse response = new JSONMethodResponse();
        switch (method) {
            case "getPrinterStatus":
                response.put("ready", pdfDriver.isPrinterReady());
                response.put("printerName", pdfDriver.getPrinterName());
                response.put("driverName", pdfDriver.getPrinterDriverName());
                // The driver version may be null, in which case null is sent instead of calling
                // toString on it.
                response.put("driverVersion", pdfDriver.getDriverVersion() != null ? pdfDriver.getDriverVersion().toString() : null);
                response.put("notReadyReason", pdfDriver.getPrinterNotReadReason());
                return response;
            case "print":
                // The job is registered before the background task starts, so the returned jobId
                // can be queried at once; the response does not wait for processing.
                PrintJobDto job = createJob(params, parameter);
                Utils.submit(() -> {
                    process(job);
                    return null;
                });
                response.put("jobId", job.getId());
                return response;
            case "getJob":
                // getInt throws if jobId is missing or not a number; ids that are unknown or
                // already expired raise a GenericException.
                PrintJobDto found = jobs.get(params.getInt("jobId"));
                if (found == null) {
                    throw new GenericException("Unbekannter Druckauftrag " + params.getInt("jobId"));
                }
                return toJSON(found, response);
            default:
                throw new GenericException("Unbekannte Methode: " + method);
        }
    }

    private PrintJobDto createJob(JSONObject params, GenericServletParameter parameter) throws GenericException {
        LoginSession loginSession = parameter.getLoginSession();
        // Staff id and client UUID are optional; each is null when the session or the field it
        // needs is absent.
        Integer mitarbeiterId = loginSession != null && loginSession.getMitarbeiter() != null ? loginSession.getMitarbeiter().getId() : null;
        String clientUUID = parameter.getClientSession() != null && parameter.getClientSession().getUuid() != null
                ? parameter.getClientSession().getUuid().toString() : null;
        // A missing firma, printVariation or programm, an unknown enum name or a malformed
        // documentDate raises a runtime exception, which is wrapped below in a GenericException.
        try {
            PrintJobDto job = new PrintJobDto(params.getInt("firma"), mitarbeiterId, clientUUID,
                    PrintVariation.valueOf(params.getString("printVariation")),
                    PrintOptions.fromJSON(params.optJSONObject("printOptions")),
                    PostProcessingData.fromJSON(params.optJSONObject("postProcessing")),
                    params.optString("printerName", null), params.optBoolean("automaticPrint", false),
                    params.optString("documentNumber", null),
                    params.has("documentDate") ? LocalDate.parse(params.getString("documentDate")) : null,
                    DocumentType.valueOf(params.optString("documentType", DocumentType.SONSTIGES.name())),
                    DocumentPart.valueOf(params.optString("documentPart", DocumentPart.ORIGINAL.name())),
                    params.optString("customerNumber", null), params.getString("programm"), params.optString("cobolParams", ""),
                    PrintState.VERARBEITUNG_COBOL);
            // Only the DRUCKER variation prints to a named printer; every other variation goes to
            // the PDF driver and needs no printer name.
            if (job.getPrintVariation() == PrintVariation.DRUCKER && job.getPrinterName() == null) {
                throw new GenericException("Für den Druck wurde kein Drucker angegeben");
            }
            // The id is drawn only after validation, so rejected requests consume no id.
            job.setId(nextJobId.getAndIncrement());
            job.setActive(true);
            // Old jobs are purged only when a new job arrives, not on a timer.
            removeOldJobs();
            jobs.put(job.getId(), job);
            return job;
        } catch (RuntimeException e) {
            throw new GenericException("Fehlerhafte Angaben zum Druckauftrag: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Arbeitet den Auftrag bis zum Zustand ABGESCHLOSSEN ab; ein Fehler beendet ihn mit success =
     * false und dem Fehlertext.
     */
    void process(PrintJobDto job) {
        // Spool files are named after the job id, which the DMS print call also receives as its
        // last argument; this links the produced files to the job.
        Path spool = getPDFSpoolPath().toPath();
        Path pdf = spool.resolve(job.getId() + ".pdf");
        Path xml = spool.resolve(job.getId() + ".xml");
        try {
            DMSProxy dmsProxy = serverContext.getDmsEngine().getDmsProxy();
            // toPdf is true for every variation except DRUCKER.
            boolean toPdf = job.getPrintVariation() != PrintVariation.DRUCKER;
            if (toPdf && !pdfDriver.isPrinterReady()) {
                throw new IllegalStateException("Der PDF-Drucker ist nicht bereit: " + pdfDriver.getPrinterNotReadReason());
            }

            setState(job, PrintState.VERARBEITUNG_COBOL);
            // Copies apply only to real printers; a PDF run prints once. Example: copies 3 with
            // DRUCKER makes three DMS print calls, while a PDF variation makes one.
            int copies = toPdf ? 1 : job.getPrintOptions().copies();
            for (int i = 0; i < copies; i++) {
                dmsProxy.print(job.getFirma(), job.getProgramm(), job.getPrintVariation(), toPdf ? pdfDriver.getPrinterName() : job.getPrinterName(),
                        job.getCobolParams(), String.valueOf(job.getId()));
            }

            if (toPdf) {
                setState(job, PrintState.WARTEN_AUF_PDF);
                // On timeout the job is still in WARTEN_AUF_PDF, and the catch block puts that
                // state's description into the error message.
                if (!waitForFile(pdf, PDF_TIMEOUT)) {
                    throw new IllegalStateException("Das PDF wurde nicht innerhalb von " + PDF_TIMEOUT.toMinutes() + " Minuten erzeugt");
                }
                // The e-invoice settings are looked up only for RECHNUNG and GUTSCHRIFT; for other
                // types the XML step is skipped.
                boolean invoice = job.getDocumentType() == DocumentType.RECHNUNG || job.getDocumentType() == DocumentType.GUTSCHRIFT;
                ERechnungSettings eRechnung = invoice ? dmsProxy.getERechnungSettings(job.getFirma()) : null;
                if (eRechnung != null && eRechnung.enabled()) {
                    setState(job, PrintState.XML_ERZEUGEN);
                    if (!waitForFile(xml, XML_TIMEOUT)) {
                        throw new IllegalStateException("Die XML-Datei der E-Rechnung wurde nicht erzeugt");
                    }
                    // ZUGFeRD: die XML-Datei steckt danach im PDF, das allein abgelegt wird
                    if (ZUGFERD.equalsIgnoreCase(eRechnung.format())) {
                        setState(job, PrintState.ZUGFERD_PDF_ERZEUGEN);
                        combineZugferd(pdf, xml);
                    }
                }

                setState(job, PrintState.ABSCHLIESSEN);
                // Without a document number the name falls back to the job id: job 12 yields
                // Druck_12.pdf. With a number, the name is the document type followed by an
                // underscore and the number.
                String baseName = job.getDocumentNumber() != null ? job.getDocumentType() + "_" + job.getDocumentNumber() : "Druck_" + job.getId();
                job.setFile_1_id(store(job, pdf, baseName + ".pdf", "application/pdf"));
                // File 2 is set only when an XML file remains next to the PDF; after ZUGFeRD
                // embedding, combineZugferd has already deleted it.
                if (Files.exists(xml)) {
                    job.setFile_2_id(store(job, xml, baseName + ".xml", "application/xml"));
                }
            }

            setState(job, PrintState.ABGESCHLOSSEN);
            job.setSuccess(true);
        } catch (Exception e) {
            LOG.error("Druckauftrag " + job.getId() + " fehlgeschlagen im Schritt " + job.getStatus(), e);
            job.setSuccess(false);
            job.setLastMessage(job.getStatus().getDescritpion() + ": " + e.getLocalizedMessage());
        } finally {
            job.setActive(false);
            job.updateChangeTime();
            try {
                Files.deleteIfExists(pdf);
                Files.deleteIfExists(xml);
            } catch (Exception e) {
                LOG.warn("Spool-Dateien des Druckauftrags " + job.getId() + " konnten nicht gelöscht werden: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Bettet die XML-Datei in das PDF ein (PDF/A-3 mit ZUGFeRD-Metadaten), ersetzt das PDF durch
     * das Ergebnis und löscht die XML-Datei.
     */
    static void combineZugferd(Path pdf, Path xml) throws IOException {
        // The result is written to a separate file next to the PDF and moved over it only
        // afterwards, so a failed export leaves the original PDF unchanged.
        Path combined = pdf.resolveSibling(pdf.getFileName() + ".zugferd");
        try (IZUGFeRDExporter exporter = new ZUGFeRDExporterFromA3().ignorePDFAErrors().load(Files.readAllBytes(pdf))) {
            exporter.setProducer("PridaNex").setCreator("PridaNex");
            exporter.setXML(Files.readAllBytes(xml));
            try (OutputStream out = Files.newOutputStream(combined)) {
                exporter.export(out);
            }
        }
        // REPLACE_EXISTING is needed because the original PDF still exists at the target path.
        Files.move(combined, pdf, StandardCopyOption.REPLACE_EXISTING);
        Files.delete(xml);
    }

    /**
     * Returns the file server id of the stored copy. Without the archive flag, the stored file is
     * set to be deleted after TEMPORARY_FILE_DAYS days.
     */
    private Integer store(PrintJobDto job, Path file, String name, String mediaType) throws Exception {
        DatabaseFileBuilder builder = serverContext.getDatabaseEngine().getFileServer().createDatabaseFileBuilder()
                .from(file).setName(name).setCompanyCode(job.getFirma()).setMediaType(mediaType);
        if (job.getMitarbeiterId() != null) {
            builder.setCreateBy(job.getMitarbeiterId());
        }
        if (!job.getPostProcessingData().archive()) {
            builder.autoDeleteIn(Duration.ofDays(TEMPORARY_FILE_DAYS));
        }
        return builder.build().getId();
    }

    /**
     * Each state change also replaces lastMessage with the state's description and updates the
     * change time, so getJob shows the current step.
     */
    private static void setState(PrintJobDto job, PrintState state) {
        job.setStatus(state);
        job.setLastMessage(state.getDescritpion());
        job.updateChangeTime();
        LOG.debug("Druckauftrag " + job.getId() + ": " + state.getDescritpion());
    }

    /**
     * Wartet, bis die Datei existiert und ihre Größe sich eine Sekunde lang nicht mehr ändert.
     */
    static boolean waitForFile(Path file, Duration timeout) throws Exception {
        // Polls once a second. A file counts as complete when two consecutive checks see the same
        // non-zero size, so an empty file never does. Example: the sizes 0, 5000, 8000, 8000
        // return true on the fourth check, about three seconds after the file first appeared.
        long until = System.currentTimeMillis() + timeout.toMillis();
        long lastSize = -1;
        while (System.currentTimeMillis() < until) {
            if (Files.exists(file)) {
                long size = Files.size(file);
                if (size > 0 && size == lastSize) {
                    return true;
                }
                lastSize = size;
            }
            Thread.sleep(1000);
        }
        return false;
    }

    /** Abgeschlossene Aufträge bleiben einen Tag abfragbar */
    private void removeOldJobs() {
        LocalDateTime limit = LocalDateTime.now().minusDays(1);
        // Removes only inactive jobs whose last change is more than a day old; a running job stays
        // however old it is.
        jobs.values().removeIf(job -> !job.isActive() && job.getChangeTime().isBefore(limit));
    }

    /**
     * Fills the response object passed in and returns that same object.
     */
    private static JSONMethodResponse toJSON(PrintJobDto job, JSONMethodResponse response) {
        response.put("jobId", job.getId());
        response.put("status", job.getStatus().name());
        response.put("active", job.isActive());
        response.put("success", job.getSuccess());
        response.put("lastMessage", job.getLastMessage());
        response.put("file1Id", job.getFile_1_id());
        response.put("file2Id", job.getFile_2_id());
        return response;
    }
}
