package de.pridanex.core.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.core.ServerContext;
import de.pridanex.core.ServerProperties;
import de.pridanex.core.dms.DMSEngine;
import de.pridanex.core.dms.DMSUpdateListener;
import de.pridanex.core.dms.cobol.CobolRuntime;
import de.pridanex.core.mail.MailEngine;
import de.lanvotix.globals.Version;
import de.lanvotix.globals.mail.NotificationType;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.config.ServerConfigurationParameter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.update.UpdateServer;

/**
 * Ein DMS-Update vom Updateserver (Stand-in) wird als DMSUpdatePackage in das DMS-Verzeichnis
 * eingespielt; das DMS selbst ist ein Proxy, der Version, Pfad und Laufzeit liefert.
 */
class DefaultUpdateEngineTest {

    private static final String UUID_TEXT = "0f5a1c62-7d43-4b8e-9a10-2c3d4e5f6a7b";

    @TempDir
    Path dir;

    private Version dmsVersion = new Version(3, 1, 0);
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }

    private static void setField(ServerContext context, String name, Object value) throws Exception {
        Field field = ServerContext.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(context, value);
    }

    private static byte[] zip(String[]... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String[] entry : entries) {
                out.putNextEntry(new ZipEntry(entry[0]));
                out.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    @Test
    void dmsUpdateFromUpdateServerIsInstalled() throws Exception {
        dmsVersion.setBuild(100);
        Path dms = Files.createDirectories(dir.resolve("dms"));
        Files.writeString(Files.createDirectories(dms.resolve("prog")).resolve("alt.txt"), "alt");
        Path packages = Files.createDirectories(dir.resolve("packages"));
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><dmsupdate xmlns=\"http://www.pridanex.de/update/dmsupdate\">"
                + "<updateSystemVersion>1</updateSystemVersion><uuid>" + UUID_TEXT + "</uuid><version>3.2.0</version>"
                + "<basedOnBuild>100</basedOnBuild><updatesToBuild>101</updatesToBuild><releaseDate>2026-01-15</releaseDate>"
                + "<author>Test</author><hotDeployment>false</hotDeployment></dmsupdate>";
        byte[] files = zip(new String[] { "prog/alt.txt", "neu" }, new String[] { "prog/neu.txt", "ganz neu" });
        ByteArrayOutputStream pkg = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(pkg)) {
            out.putNextEntry(new ZipEntry("dmsupdate.xml"));
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("files.zip"));
            out.write(files);
        }
        Files.write(packages.resolve("dms_100_101_" + UUID_TEXT + ".zip"), pkg.toByteArray());

        try (UpdateServer updateServer = new UpdateServer(0, packages)) {
            ServerContext context = ServerContext.getSingleInstance();
            setField(context, "repositoryDir", Files.createDirectories(dir.resolve("repository")).toFile());
            setField(context, "tmpDir", Files.createDirectories(dir.resolve("tmp")).toFile());
            setField(context, "serverProperties", new ServerProperties(context));
            Properties settings = new Properties();
            settings.setProperty("updater.url", updateServer.getUrl());
            setField(context, "serverConfig", new Configuration(settings, ServerConfigurationParameter.class));
            setField(context, "mailEngine", proxy(MailEngine.class, (p, m, a) -> events.add(a[0])));
            CobolRuntime runtime = proxy(CobolRuntime.class, (p, m, a) -> "isRunning".equals(m.getName()) ? Boolean.TRUE : null);
            setField(context, "dmsEngine", proxy(DMSEngine.class, (p, m, a) -> switch (m.getName()) {
                case "getDmsVersion" -> dmsVersion;
                case "setDmsVersion" -> { dmsVersion = (Version) a[0]; yield null; }
                case "getDmsBasePath" -> dms.toFile();
                case "getCobolRuntime" -> runtime;
                case "fireDMSUpdatedInstalled" -> events.add(((DMSUpdateListener.DMSUpdateEvent) a[0]).getNewVersion());
                default -> null;
            }));

            DefaultUpdateEngine engine = new DefaultUpdateEngine(context);
            engine.initEngine();
            engine.checkDMSUpdatesOnly();

            assertEquals("neu", Files.readString(dms.resolve("prog/alt.txt")));
            assertEquals("ganz neu", Files.readString(dms.resolve("prog/neu.txt")));
            assertEquals(101, dmsVersion.getBuild());
            assertEquals(3, dmsVersion.getMajor());
            assertEquals(2, dmsVersion.getMinor());
            assertTrue(events.contains(dmsVersion));
            assertTrue(events.contains(NotificationType.Information));
            assertTrue(context.getServerProperties().getString("dmsupdater.last.installed.date") != null);
        }
    }
}
