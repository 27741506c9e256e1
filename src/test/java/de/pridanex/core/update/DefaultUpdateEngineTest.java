/*
 * Installs DMS update packages end to end: offerPackage writes a package zip into a directory the
 * update server serves, checkDMSUpdates starts the ACU DMS engine against it and lets
 * DefaultUpdateEngine look for and apply updates. setUp builds a fresh DMS with an old
 * GetTermine.cob and wires the shared ServerContext with temporary directories, properties, a
 * client engine and a mail engine that records each notification. The tests then read the DMS
 * files, the build in version.dat and the recorded mails to see whether an update was applied,
 * refused, failed after changes, or stopped by its pre-update script.
 */
package de.pridanex.core.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.core.ServerContext;
import de.pridanex.core.ServerProperties;
import de.pridanex.core.client.ClientEngineImpl;
import de.pridanex.core.dms.cobol.acucobol.ACUDMSEngine;
import de.pridanex.core.dms.cobol.acucobol.ACUDMSEngineTest;
import de.pridanex.core.mail.MailEngine;
import de.lanvotix.globals.mail.NotificationType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.dms.DmsLayout;
import standin.update.UpdateServer;

/**
 * Ein DMS-Update vom Updateserver (Stand-in) wird über die DMS-Engine des Servers (ACU, Stand-in-Installation
 * mit wrun32.exe) als DMSUpdatePackage in das DMS-Verzeichnis eingespielt.
 */
class DefaultUpdateEngineTest {

    /**
     * One UUID for every package, so repeated offers replace the same file and backups are named
     * after it.
     */
    private static final String UUID_TEXT = "0f5a1c62-7d43-4b8e-9a10-2c3d4e5f6a7b";

    @TempDir
    Path dir;

    private Path dms;
    private Path packages;
    private ServerContext context;
    private ACUDMSEngine dmsEngine;
    /** Typ und Betreff jeder Benachrichtigung */
    private final List<Object> mails = new CopyOnWriteArrayList<>();

    @BeforeEach
    void setUp() throws Exception {
        dms = DmsLayout.acu(dir.resolve("kfz"), 7, 33, 0, 0, 0, 1);
        DmsLayout.records(dms.resolve("daten"), "ppmo", "PPMO-FIRMA=1\tPPMO-KDNR=4711\tPPMO-HAUPTBETR=1");
        // Old content "alt" lets the tests tell whether the package's GetTermine.cob was copied
        // in.
        Files.writeString(dms.resolve("GetTermine.cob"), "alt");
        packages = Files.createDirectories(dir.resolve("packages"));
        context = ServerContext.getSingleInstance();
        // The singleton context is shared across tests, so each setUp points its fields at this
        // test's directories again.
        ACUDMSEngineTest.setField(context, "repositoryDir", Files.createDirectories(dir.resolve("repository")).toFile());
        ACUDMSEngineTest.setField(context, "tmpDir", Files.createDirectories(dir.resolve("tmp")).toFile());
        ACUDMSEngineTest.setField(context, "serverProperties", new ServerProperties(context));
        ACUDMSEngineTest.setField(context, "clientEngine", new ClientEngineImpl(context));
        // Whatever MailEngine method is called, its first and fourth arguments are appended, so
        // mails holds type, subject, type, subject in call order.
        ACUDMSEngineTest.setField(context, "mailEngine", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { MailEngine.class }, (p, m, a) -> {
            mails.add(a[0]);
            mails.add(a[3]);
            return null;
        }));
    }

    /** Ein Zip aus Paaren von Name und Inhalt */
    private static byte[] zip(Object... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Walks the arguments in steps of two: the even index is the entry name, the next one
            // its bytes.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) namesAndContents[i]));
                out.write((byte[]) namesAndContents[i + 1]);
            }
        }
        return bytes.toByteArray();
    }

    /** Legt das Paket dms_1_2_UUID.zip ab: dmsupdate.xml (Version, basedOnBuild) und files.zip */
    private void offerPackage(String version, int basedOnBuild) throws Exception {
        offerPackage(version, basedOnBuild, null);
    }

    /** Wie oben, mit dem Pre-Updateskript pre.sh, wenn es angegeben ist */
    private void offerPackage(String version, int basedOnBuild, String preUpdateScript) throws Exception {
        // updatesToBuild is fixed at 2, so a successful install ends at build 2; basedOnBuild and
        // version vary per test.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><dmsupdate xmlns=\"http://www.pridanex.de/update/dmsupdate\">"
                + "<updateSystemVersion>1</updateSystemVersion><uuid>" + UUID_TEXT + "</uuid><version>" + version + "</version>"
                + "<basedOnBuild>" + basedOnBuild + "</basedOnBuild><updatesToBuild>2</updatesToBuild><releaseDate>2026-01-15</releaseDate>"
                + "<author>Test</author><hotDeployment>false</hotDeployment>"
                + (preUpdateScript != null ? "<preUpdateExecutionScript>pre.sh</preUpdateExecutionScript>" : "") + "</dmsupdate>";
        byte[] files = zip("GetTermine.cob", "neu".getBytes(StandardCharsets.UTF_8), "prog/neu.txt", "ganz neu".getBytes(StandardCharsets.UTF_8));
        // pre.sh is always in the zip, empty when no script is given, but only named in
        // dmsupdate.xml when there is one.
        byte[] script = (preUpdateScript != null ? preUpdateScript : "").getBytes(StandardCharsets.UTF_8);
        // The name offers the package for build 1 to 2, whatever basedOnBuild the XML inside says.
        Files.write(packages.resolve("dms_1_2_" + UUID_TEXT + ".zip"), zip("dmsupdate.xml", xml.getBytes(StandardCharsets.UTF_8), "files.zip", files, "pre.sh", script));
    }

    /** Startet die DMS-Engine und sucht die DMS-Updates wie der DEBUG-Servlet und der tägliche Job */
    private void checkDMSUpdates() throws Exception {
        // The update server lives only for this call; the engine is started inside so its settings
        // carry the server's URL.
        try (UpdateServer updateServer = new UpdateServer(0, packages)) {
            Properties settings = new Properties();
            settings.setProperty("updater.url", updateServer.getUrl());
            // A fresh engine on each call reads the DMS as the previous attempt left it.
            dmsEngine = ACUDMSEngineTest.start(context, dms, settings);
            ACUDMSEngineTest.setField(context, "dmsEngine", dmsEngine);
            DefaultUpdateEngine engine = new DefaultUpdateEngine(context);
            engine.initEngine();
            engine.checkDMSUpdatesOnly();
        }
    }

    private static int build(Path versionFile) throws Exception {
        try (DataInputStream in = new DataInputStream(Files.newInputStream(versionFile))) {
            // Skips five 4-byte ints, bytes 0 to 19, and reads the sixth, bytes 20 to 23, as the
            // build number in big-endian order.
            in.skipNBytes(5 * 4);
            return in.readInt();
        }
    }

    @Test
    void dmsUpdateFromUpdateServerIsInstalled() throws Exception {
        offerPackage("7.33.1", 1);
        checkDMSUpdates();

        assertEquals("neu", Files.readString(dms.resolve("GetTermine.cob")));
        assertEquals("ganz neu", Files.readString(dms.resolve("prog/neu.txt")));
        assertEquals(2, dmsEngine.getDmsVersion().getBuild());
        assertEquals(1, dmsEngine.getDmsVersion().getRevision());
        // Both version.dat files, in the DMS root and in daten, must carry the new build.
        assertEquals(2, build(dms.resolve("version.dat")));
        assertEquals(2, build(dms.resolve("daten/version.dat")));
        assertEquals(List.of(NotificationType.Information, "DMS-Update auf Version 7.33.1 eingespielt"), mails);
        assertTrue(context.getServerProperties().getString("dmsupdater.last.installed.date") != null);
        // No dmsupdate- work entry may stay in tmp after a successful install.
        try (Stream<Path> tmp = Files.list(dir.resolve("tmp"))) {
            assertFalse(tmp.anyMatch(f -> f.getFileName().toString().startsWith("dmsupdate-")));
        }
    }

    @Test
    void packageForAnotherBuildIsRefusedWithDmsUntouched() throws Exception {
        // Der Updateserver bietet es für Build 1 an, das Paket selbst baut auf Build 5 auf
        offerPackage("7.33.1", 5);
        UpdateException e = assertThrows(UpdateException.class, this::checkDMSUpdates);

        assertTrue(e.getMessage().contains("baut auf Build 5 auf"), e.getMessage());
        // Refused before any file is copied: old content stays, prog is never created and the
        // build remains 1.
        assertEquals("alt", Files.readString(dms.resolve("GetTermine.cob")));
        assertFalse(Files.exists(dms.resolve("prog")));
        assertEquals(1, build(dms.resolve("version.dat")));
    }

    @Test
    void failureAfterTheFilesAreInTheDmsKeepsTheBackupOfEachAttempt() throws Exception {
        // Die Dateien sind eingespielt, dann scheitert das Setzen der Version an ihrer Angabe im Paket
        offerPackage("7.x", 1);
        assertThrows(UpdateException.class, this::checkDMSUpdates);

        // The new file is already in place, which is why the mail must report the DMS as changed
        // and name the backup.
        assertEquals("neu", Files.readString(dms.resolve("GetTermine.cob")));
        String subject = "DMS-Update " + UUID_TEXT + " fehlgeschlagen. Das DMS wurde bereits verändert, Sicherung: ";
        assertEquals(NotificationType.Error, mails.get(0));
        assertTrue(((String) mails.get(1)).startsWith(subject + dir.resolve("tmp/dmsupdate-" + UUID_TEXT)), mails.toString());
        // The backup path is what remains of the subject after the fixed text.
        Path backup = Path.of(((String) mails.get(1)).substring(subject.length()));

        // Der zweite Versuch mit demselben Paket legt seine Sicherung daneben, die erste behält die alten Dateien
        assertThrows(UpdateException.class, this::checkDMSUpdates);
        // Indexes 1 and 3 are the subjects of the first and second attempt; different texts mean
        // different backup paths.
        assertNotEquals(mails.get(1), mails.get(3));
        // The first backup, taken while GetTermine.cob was still "alt", is intact after the second
        // attempt.
        try (ZipFile zip = new ZipFile(backup.toFile())) {
            ZipEntry entry = zip.stream().filter(e -> e.getName().endsWith("GetTermine.cob")).findFirst().orElseThrow();
            assertEquals("alt", new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void preUpdateScriptRunsFirstAndItsFailureStopsTheUpdate() throws Exception {
        // The script writes its third argument into pre.txt inside that same directory, then fails
        // with exit code 1.
        offerPackage("7.33.1", 1, "echo \"$3\" > \"$3/pre.txt\"\nexit 1\n");
        UpdateException e = assertThrows(UpdateException.class, this::checkDMSUpdates);

        assertTrue(e.getMessage().contains("Exitcode 1"), e.getMessage());
        // The third argument was the DMS directory, and the untouched files below show the script
        // ran before any copying.
        assertEquals(dms.toString(), Files.readString(dms.resolve("pre.txt")).strip());
        assertEquals("alt", Files.readString(dms.resolve("GetTermine.cob")));
        assertEquals(1, build(dms.resolve("version.dat")));

        // Offering the same package again with a script that succeeds installs normally, so the
        // failed run left nothing that blocks it.
        offerPackage("7.33.1", 1, "exit 0\n");
        checkDMSUpdates();
        assertEquals("neu", Files.readString(dms.resolve("GetTermine.cob")));
    }
}
