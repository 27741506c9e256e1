package de.pridanex.core.microservices.printserver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.core.ServerContext;
import de.pridanex.core.ServerProperties;
import de.pridanex.core.db.DatabaseEngine;
import de.pridanex.core.dms.DMSEngine;
import de.pridanex.core.dms.DMSProxy;
import de.pridanex.core.dms.records.ERechnungSettings;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.bravania.shared.db.file.DatabaseFile;
import de.bravania.shared.db.file.DatabaseFileBuilder;
import de.bravania.shared.db.file.DatabaseFileServer;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Ein PDF-Druckauftrag über das Modul "Core::Print": das DMS (hier ein Proxy, der das PDF in das
 * Spool-Verzeichnis schreibt) druckt, das PDF wird abgewartet und im Dateiserver abgelegt.
 */
class PrintServiceTest {

    @TempDir
    Path dir;

    private final List<Object[]> printCalls = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> storedFiles = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }

    private static void setField(ServerContext context, String name, Object value) throws Exception {
        Field field = ServerContext.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(context, value);
    }

    private JSONObject call(ServerContext context, String method, JSONObject params) throws GenericException {
        return context.getGenericMessageReceiverContext().fireGenericServerMessage(null, null, GenericRequest.build("Core::Print", method, params)).getResponse();
    }

    @Test
    void pdfJobRunsThroughTheStatesAndIsStored() throws Exception {
        ServerContext context = ServerContext.getSingleInstance();
        setField(context, "repositoryDir", Files.createDirectories(dir.resolve("repository")).toFile());
        setField(context, "tmpDir", Files.createDirectories(dir.resolve("tmp")).toFile());
        setField(context, "serverProperties", new ServerProperties(context));
        Path spool = dir.resolve("repository/spool/pdf");

        DMSProxy dmsProxy = proxy(DMSProxy.class, (p, m, args) -> {
            switch (m.getName()) {
                case "print":
                    printCalls.add(args);
                    Files.write(spool.resolve(args[5] + ".pdf"), "%PDF-1.4 Rechnung".getBytes());
                    return null;
                case "getERechnungSettings":
                    return new ERechnungSettings(false, null);
                default:
                    throw new UnsupportedOperationException(m.getName());
            }
        });
        setField(context, "dmsEngine", proxy(DMSEngine.class, (p, m, args) -> "getDmsProxy".equals(m.getName()) ? dmsProxy : null));
        DatabaseFileServer fileServer = proxy(DatabaseFileServer.class, (p, m, args) -> new DatabaseFileBuilder() {
            @Override
            public DatabaseFile build() {
                try {
                    storedFiles.put(name + "|" + mediaType + "|" + companyCode, Files.readAllBytes(sourcePath));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return proxy(DatabaseFile.class, (p2, m2, a2) -> "getId".equals(m2.getName()) ? 77 : null);
            }
        });
        setField(context, "databaseEngine", proxy(DatabaseEngine.class, (p, m, args) -> "getFileServer".equals(m.getName()) ? fileServer : null));

        PrintService.installGenericService(context);
        long until = System.currentTimeMillis() + 30_000;
        while (!call(context, "getPrinterStatus", new JSONObject()).getBoolean("ready") && System.currentTimeMillis() < until) {
            Thread.sleep(100);
        }

        JSONObject params = new JSONObject().put("firma", 2).put("printVariation", "PDF").put("documentType", "RECHNUNG")
                .put("documentNumber", "4711").put("programm", "RECHDRU").put("cobolParams", "R4711");
        int jobId = call(context, "print", params).getInt("jobId");

        JSONObject job;
        do {
            Thread.sleep(200);
            job = call(context, "getJob", new JSONObject().put("jobId", jobId));
        } while (job.getBoolean("active") && System.currentTimeMillis() < until + 30_000);

        assertEquals("ABGESCHLOSSEN", job.getString("status"));
        assertTrue(job.getBoolean("success"));
        assertEquals(77, job.getInt("file1Id"));
        Object[] print = printCalls.get(0);
        assertArrayEquals(new Object[] { 2, "RECHDRU", de.lanvotix.globals.print.PrintVariation.PDF, "CPS-Fernau eDoc", "R4711", String.valueOf(jobId) }, print);
        assertArrayEquals("%PDF-1.4 Rechnung".getBytes(), storedFiles.get("RECHNUNG_4711.pdf|application/pdf|2"));
        assertTrue(Files.notExists(spool.resolve(jobId + ".pdf")));

        // Ein Druck auf Papier braucht einen Drucker
        assertThrows(GenericException.class, () -> call(context, "print", new JSONObject(params.toString()).put("printVariation", "DRUCKER")));
    }
}
