/*
 * Runs print jobs through the "Core::Print" module against an ISCobolEngine started on a DMS tree
 * that DmsLayout builds in the temp directory, with records for the company, its address, a
 * customer, invoice 4711 and one printer. The database engine and file server are dynamic proxies:
 * every file the print service stores is copied into storedFiles under
 * "name|mediaType|companyCode" and gets id 77. setUp waits until getPrinterStatus reports ready;
 * runJob submits a print request and polls getJob until the job is no longer active. The tests
 * check an e-invoice PDF with embedded XML and paper printing to a known and an unknown printer.
 */
package de.pridanex.core.microservices.printserver;

import static de.pridanex.core.dms.cobol.acucobol.ACUDMSEngineTest.setField;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.core.ServerContext;
import de.pridanex.core.ServerProperties;
import de.pridanex.core.db.DatabaseEngine;
import de.pridanex.core.dms.DMSEngine;
import de.pridanex.core.dms.DMSProxy;
import de.pridanex.core.dms.cobol.AbstractCobolProxy;
import de.pridanex.core.dms.cobol.iscobol.ISCobolEngine;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.bravania.shared.db.file.DatabaseFile;
import de.bravania.shared.db.file.DatabaseFileBuilder;
import de.bravania.shared.db.file.DatabaseFileServer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mustangproject.ZUGFeRD.ZUGFeRDImporter;

import standin.dms.DmsLayout;

/**
 * Druckaufträge über das Modul "Core::Print": das DMS (die Stand-in-Laufzeit mit dem Programm
 * 001DRUCK) druckt auf den PDF-Drucker oder einen Drucker, das PDF (bei E-Rechnung mit der
 * eingebetteten XML-Datei) wird abgewartet und im Dateiserver abgelegt.
 */
class PrintServiceTest {

    @TempDir
    Path dir;

    private ServerContext context;
    private Path dms;
    private final Map<String, byte[]> storedFiles = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }

    private JSONObject call(String method, JSONObject params) throws GenericException {
        return context.getGenericMessageReceiverContext().fireGenericServerMessage(null, null, GenericRequest.build("Core::Print", method, params)).getResponse();
    }

    @BeforeEach
    void setUp() throws Exception {
        context = ServerContext.getSingleInstance();
        setField(context, "repositoryDir", Files.createDirectories(dir.resolve("repository")).toFile());
        setField(context, "tmpDir", Files.createDirectories(dir.resolve("tmp")).toFile());
        // A fresh ServerProperties for the context, created after repositoryDir and tmpDir were
        // replaced.
        setField(context, "serverProperties", new ServerProperties(context));
        // Der PDF-Drucker schreibt in das Spool-Verzeichnis des Druckdienstes
        System.setProperty("CPS_EDOC_OUTPUT_PATH", dir.resolve("repository/spool/pdf").toString());

        // The returned path is the DMS root, used as iscobol.root and for the dms/tmp paths below.
        dms = DmsLayout.isCobol(dir.resolve("cps"), 7, 33, 0, 0, 0, 1);
        System.setProperty("iscobol.root", dms.toString());
        System.clearProperty("iscobol.file.index.server");
        Path data = dir.resolve("cps/db/data/ctree/data");
        // Each record is tab-separated FIELD=value pairs. The invoice below has RECH-NETTO 100.00
        // and RECH-MWST 19, which the first test expects as GrandTotalAmount 119.00 (100.00 + 19
        // %).
        DmsLayout.records(data, "ppmo", "PPMO-FIRMA=1\tPPMO-ANW1=Autohaus\tPPMO-ERECHNUNG=ZUGFERD");
        DmsLayout.records(data, "verw-1", "VERW-NR=1\tVERW-FNAME1A=Autohaus Demo\tVERW-STRASSE=Hauptstr. 1\tVERW-PLZ=10115\tVERW-ORT=Berlin\tVERW-USTID=DE123456789");
        DmsLayout.records(data, "adre-1", "ADRE-NR=10001\tADRE-NAME=Muster\tADRE-VORNAME=Max\tADRE-STRASSE=Weg 2\tADRE-PLZ=20095\tADRE-ORT=Hamburg");
        DmsLayout.records(data, "rech-1", "RECH-NR=4711\tRECH-DATUM=15032025\tRECH-KUNDE=10001\tRECH-TEXT=Inspektion\tRECH-NETTO=100.00\tRECH-MWST=19");
        // Werkstatt is the only printer record, so a job for any other printer name fails.
        DmsLayout.records(data, "druk", "DRUK-NAME=Werkstatt");

        ISCobolEngine engine = new ISCobolEngine(null);
        engine.initEngine();
        engine.startEngine();
        // This proxy gives the COBOL proxy its tmp path; the context gets a second proxy below
        // that hands out only that COBOL proxy.
        DMSEngine dmsEngine = proxy(DMSEngine.class, (p, m, args) -> "getTmpPath".equals(m.getName()) ? dms.resolve("tmp") : null);
        DMSProxy dmsProxy = new AbstractCobolProxy(context, dmsEngine, engine) {
        };
        setField(context, "dmsEngine", proxy(DMSEngine.class, (p, m, args) -> "getDmsProxy".equals(m.getName()) ? dmsProxy : null));
        // The handler ignores which method was called: every call returns a new builder whose
        // build records the file's bytes.
        DatabaseFileServer fileServer = proxy(DatabaseFileServer.class, (p, m, args) -> new DatabaseFileBuilder() {
            @Override
            public DatabaseFile build() {
                try {
                    // name, mediaType, companyCode and sourcePath are the builder's fields as the
                    // print service filled them; the key is what the tests look up.
                    storedFiles.put(name + "|" + mediaType + "|" + companyCode, Files.readAllBytes(sourcePath));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                // Every stored file reports id 77, the value file1Id is compared with.
                return proxy(DatabaseFile.class, (p2, m2, a2) -> "getId".equals(m2.getName()) ? 77 : null);
            }
        });
        setField(context, "databaseEngine", proxy(DatabaseEngine.class, (p, m, args) -> "getFileServer".equals(m.getName()) ? fileServer : null));

        PrintService.installGenericService(context);
        // Waits up to 30 seconds for the printer; on timeout the loop just ends and the tests run
        // anyway.
        long until = System.currentTimeMillis() + 30_000;
        while (!call("getPrinterStatus", new JSONObject()).getBoolean("ready") && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }
    }

    /**
     * Polls every 200 ms for up to 60 seconds and returns the last job state, active or not;
     * callers check status and success.
     */
    private JSONObject runJob(JSONObject params) throws Exception {
        int jobId = call("print", params).getInt("jobId");
        long until = System.currentTimeMillis() + 60_000;
        JSONObject job;
        do {
            Thread.sleep(200);
            job = call("getJob", new JSONObject().put("jobId", jobId));
        } while (job.getBoolean("active") && System.currentTimeMillis() < until);
        return job;
    }

    @Test
    void zugferdInvoiceIsStoredAsOnePdfWithTheEmbeddedXml() throws Exception {
        JSONObject job = runJob(new JSONObject().put("firma", 1).put("printVariation", "PDF").put("documentType", "RECHNUNG")
                .put("documentNumber", "4711").put("programm", "RECHDRU").put("cobolParams", "4711"));

        // The whole job is the failure message, so status and lastMessage show up when the job did
        // not finish.
        assertEquals("ABGESCHLOSSEN", job.getString("status"), job.toString());
        assertTrue(job.getBoolean("success"));
        assertEquals(77, job.getInt("file1Id"));
        // One file only: the XML travels inside the PDF and is not stored separately.
        assertFalse(job.has("file2Id"));
        // The expected name joins the request's documentType and documentNumber; media type and
        // company 1 complete the key.
        byte[] pdf = storedFiles.get("RECHNUNG_4711.pdf|application/pdf|1");
        String xml = new ZUGFeRDImporter(new ByteArrayInputStream(pdf)).getUTF8();
        // 119.00 is the net 100.00 plus 19 % from the invoice record.
        assertTrue(xml.contains("<ram:ID>4711</ram:ID>") && xml.contains("<ram:GrandTotalAmount>119.00</ram:GrandTotalAmount>"), xml);
        assertEquals(1, storedFiles.size());
        // After the job the PDF is no longer in the spool directory that CPS_EDOC_OUTPUT_PATH
        // points to.
        try (var spool = Files.list(dir.resolve("repository/spool/pdf"))) {
            assertEquals(0, spool.count());
        }
    }

    @Test
    void paperPrintNeedsAPrinterTheDmsKnows() throws Exception {
        JSONObject params = new JSONObject().put("firma", 1).put("printVariation", "DRUCKER").put("printerName", "Werkstatt")
                .put("programm", "AUFTDRU").put("cobolParams", "A12").put("printOptions", new JSONObject().put("copies", 2));
        JSONObject job = runJob(params);
        assertTrue(job.getBoolean("success"), job.toString());
        try (var printed = Files.list(dms.resolve("tmp/drucker/Werkstatt"))) {
            // copies 2 gives two printed files in the printer's directory under dms/tmp.
            assertEquals(2, printed.count());
        }

        // A copy of the same request with only the printer name changed; Empfang has no printer
        // record.
        job = runJob(new JSONObject(params.toString()).put("printerName", "Empfang"));
        assertFalse(job.getBoolean("success"));
        // The job stops in the COBOL processing step, and lastMessage names the missing printer.
        assertEquals("VERARBEITUNG_COBOL", job.getString("status"));
        assertTrue(job.getString("lastMessage").contains("Drucker 'Empfang' ist nicht eingerichtet"), job.getString("lastMessage"));

        // Ein Druck auf Papier braucht einen Drucker
        assertThrows(GenericException.class, () -> call("print", new JSONObject(params.toString()).put("printerName", JSONObject.NULL)));
    }
}
