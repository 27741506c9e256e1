/*
 * Checks whether a virtual PDF printer and its driver are present on the server host and, if
 * neither is, installs them silently after a delay. The constructor starts a background lookup of
 * the platform's print services; start() waits for that result, extracts the bundled installer
 * from a 7z archive to read the shipped version, and reads the installed version from the
 * registry's Uninstall key. The combination of "driver present" and "printer present" decides
 * whether the printer is marked ready, marked not ready with a reason, or scheduled for
 * installation on the global timer. The ready flag, the reason text and the driver version are
 * shared by start(), the timer task and the getters.
 */
package de.pridanex.core.microservices.printserver;

import de.pridanex.core.LockContext;
import de.pridanex.core.ServerContext;
import de.pridanex.core.statics.Environment;
import de.pridanex.core.utils.Utils;
import de.pridanex.core.utils.jna.Shell32;
import de.renvofen.commons.ExecutionResult;
import de.renvofen.commons.windows.WindowsRegistryTool;
import de.lanvotix.globals.Version;
import de.lanvotix.globals.mail.NotificationType;
import de.lanvotix.globals.mail.SpecialRecipient;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;

import javax.print.PrintServiceLookup;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PDF-Druckertreiber auf Basis des Druckers 'CPS-Fernau eDoc'.
 *
 */
public class BIPDFDriver implements PDFDriver {


    private static final Logger LOG = LoggerFactory.getLogger(BIPDFDriver.class);
    /**
     * Compared case-insensitively with each print service name, and used in log and reason texts.
     */
    private static final String printerName = "CPS-Fernau eDoc";

    /**
     * Die GUID, unter der das Drucksystem im Uninstall-Bereich der Registry
     * eingetragen ist.
     */
    private static final String productGuid = "{B534B2F1-F771-4E72-B340-22BF0283C5CB}";

    /**
     * Wartezeit (5 Minuten), bis die Installation des Druckers startet.
     */
    private static final long INSTALL_KFZPRINTER_DELAY = 5 * 60 * 1000L;

    /**
     * Supplies the temp folder, the server base directory and the mail engine.
     */
    private ServerContext serverContext;
    /**
     * Only used by installPrinter(), to pass the PDF spool directory to the installer.
     */
    private PrintService printService;

    /**
     * Used only inside start() to abort the check; it never leaves start(), because its catch
     * block turns it into a not-ready reason and a vendor mail.
     */
    private static class PrinterCheckException extends Exception {
        
        public PrinterCheckException(String message, Throwable cause) {
            super(message, cause);
        }
        
        public PrinterCheckException(String message) {
            super(message);
        }
    }

    /**
     * Stays false until start() accepts the installation or installPrinter() succeeds.
     */
    private boolean printerReady = false;
    /**
     * Non-null until start() takes the success shortcut; read through getPrinterNotReadReason().
     */
    private String printerNotReadyReason = "Drucksystem noch nicht initialisiert";
    /**
     * Null until start() reads an installed version from the registry or installPrinter() finishes
     * with exit code 0.
     */
    private Version driverVersion = null;
    /**
     * Result of the background lookup started in the constructor; start() reads it with a timeout
     * and cancels it if the timeout passes.
     */
    private Future<Boolean> isPrinterInstalled = null;
    
    public BIPDFDriver(ServerContext serverContext, PrintService printService) {
        this.serverContext = serverContext;
        this.printService = printService;
        // The lookup runs through Utils.submit, so a slow print-service query does not hold up the
        // constructor; passing null for both flavor and attributes makes the query return every
        // print service.
        this.isPrinterInstalled = Utils.submit(() -> {
            javax.print.PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
            for (javax.print.PrintService _ps : printServices) {
                if (BIPDFDriver.printerName.equalsIgnoreCase(_ps.getName())) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Prüft unter Windows den Zustand des PDF-Druckers. Auf anderen Betriebssystemen
     * wird die Prüfung immer als erfolgreich gewertet.<br>
     * Die ausgelieferte Version wird über <code>PDFPrinterInstall.exe /v</code> ermittelt,
     * die installierte Version über die Uninstall-Informationen in der Registry.
     * Sind weder Treiber noch Drucker installiert, wird die Installation verzögert
     * gestartet.
     */
    @Override
    public void start() {
        // Every checked and runtime exception is caught at the end, so start() itself never
        // throws; each error path sets printerReady to false.
        try {
            LOG.debug("Überprüfe den aktuellen Zustand des PDF-Druckers");

            // Nur unter Windows muss der PDF-Drucker installiert werden
            if (Utils.getOS() != 2) {
                LOG.info("Unter Linux wird diese Prüfung umgangen und auf 'Erfolg' gesetzt");
                printerReady = true;
                printerNotReadyReason = null;
                return;
            }

            // Erfragt die aktuelle KFZ3000-Druckertreiberversion, die in diesem Serverpaket
            // ausgeliefert wird

            Version distributedVersion = null;
            Version installedVersion = null;
            boolean driverInstalled = false;

            // Blocks for at most 15 seconds; a TimeoutException is handled below by cancelling the
            // lookup.
            boolean printerInstalled = isPrinterInstalled.get(15, TimeUnit.SECONDS);
            Path distributedFile = getDistributedArchiveFile();
            Path outPath = serverContext.getTmpPath().resolve("eDoc");

            // The finally removes the eDoc temp folder even when extraction, the admin check or
            // the version query fails.
            try {
                Files.createDirectories(outPath);
                try (SevenZFile sevenZFile = SevenZFile.builder().setPath(distributedFile).get()) {
                    SevenZArchiveEntry entry = null;
                    // Only the installer and its .config file are extracted, matched
                    // case-insensitively, so both end up side by side in outPath; all other
                    // entries are skipped.
                    while ((entry = sevenZFile.getNextEntry()) != null) {
                        if (entry.getName().equalsIgnoreCase("PDFPrinterInstall.exe") ||
                            entry.getName().equalsIgnoreCase("PDFPrinterInstall.exe.config")) {

                            Path outFile = outPath.resolve(entry.getName());
                            // Removes a file left behind by an earlier run before it is written
                            // again.
                            Files.deleteIfExists(outFile);
                            try (BufferedInputStream in = new BufferedInputStream(sevenZFile.getInputStream(entry));
                                BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(outFile))) {
                                Utils.copyStream(in, out);
                            }
                        }
                    }
                } catch (IOException e) {
                    throw new PrinterCheckException("Fehler bei der Versionsprüfung unserer ausgelieferten PDF-Treiberversion (Entpackvorgang)", e);
                }

                // Ohne Adminrechte wird die Prüfung abgebrochen
                if (!Shell32.INSTANCE.IsUserAnAdmin()) {
                    throw new PrinterCheckException("Fehler bei der Versionsprüfung unserer ausgelieferten PDF-Treiberversion (Keine Adminrechte)");
                }

                Path binary = outPath.resolve("PDFPrinterInstall.exe");
                try {
                    // The installer runs with /v and outPath as its working directory; its trimmed
                    // standard output is parsed as the shipped version. A non-zero exit code logs
                    // the merged output and aborts the check.
                    ExecutionResult result = Utils.executeCommand(outPath, binary.toAbsolutePath().toString(), "/v");
                    if (result.getExitCode() != 0) {
                        LOG.error(String.format("Exit-Code: %d, Output: %s",result.getExitCode(), result.getMergedOut()));
                        throw new PrinterCheckException("Fehler bei der Versionsprüfung unserer ausgelieferten PDF-Treiberversion (Exit-Code: " + result.getExitCode() + ")");
                    }
                    distributedVersion = Version.parseString(result.getOutputString().trim());
                } catch (IOException e) {
                    throw new PrinterCheckException("Fehler bei der Versionsprüfung unserer ausgelieferten PDF-Treiberversion (Ausführung des Kommandos)", e);
                }
            } finally {
                Utils.deleteDirectoryRecursive(outPath.toFile(), true);
            }

            // Installierte Version über die Uninstall-Informationen der Produkt-GUID ermitteln
            if (WindowsRegistryTool.existsRegPath(WindowsRegistryTool.RootKey.HKLM,
                "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + productGuid)) {

                // Der Druckertreiber befindet sich bereits im System

                driverInstalled = true;

                String v = WindowsRegistryTool.queryRegSZ(WindowsRegistryTool.RootKey.HKLM,
                    "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\" + productGuid,
                    "Version");

                if (v == null) {
                    throw new PrinterCheckException("Es gab keine Versionsinformation in der Registry");
                }

                installedVersion = Version.parseString(v);
            }
            
            // Decision table: driver and printer present means ready with the installed version;
            // only one of them present means not ready with a reason; neither present falls
            // through to the scheduled installation. An installed version older than the shipped
            // one is only logged, and no update is started.
            if (driverInstalled && printerInstalled) {
                if (distributedVersion.compareTo(installedVersion) > 0) {
                    LOG.info(String.format("Installierte PDF-Drucker-Version (%s) ist älter als die ausgelieferte Version (%s)", installedVersion, distributedVersion));
                }
                LOG.info(String.format("PDF-Drucker ist installiert (Version: %s)", installedVersion));
                this.driverVersion = installedVersion;
                printerReady = true;
                return;
            }

            if (driverInstalled && !printerInstalled) {
                LOG.error("Der Druckertreiber ist installiert, aber es gibt keinen Drucker " + printerName);
                printerReady = false;
                printerNotReadyReason = "Drucker " + printerName + " nicht gefunden";
                return;
            }

            if (!driverInstalled && printerInstalled) {
                LOG.error("Der Druckertreiber ist nicht installiert, aber es gibt den Drucker " + printerName + " ????");
                printerReady = false;
                printerNotReadyReason = "Triber nicht installiert";
                return;
            }

            // Reached only when neither the driver nor the printer was found; printerReady stays
            // false until the timer task succeeds.
            LOG.warn("PDF-Drucker nicht installiert");

            LOG.info(String.format("Starte die Installation des Druckers '%s' in %s", printerName, Utils.humanReadableTime(INSTALL_KFZPRINTER_DELAY)));
            // The task runs on the global timer thread after INSTALL_KFZPRINTER_DELAY (300,000
            // ms). A failed installation only updates the reason and mails the vendor, and nothing
            // reschedules it.
            Utils.getGlobalTimer().schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        installPrinter();
                    } catch (PrinterDriverInstallationException e) {
                        printerNotReadyReason = "Fehler während der Installation: " + e.getLocalizedMessage();
                        LOG.error("Fehler während der Installation/Einrichtung des Drucker 'CPS-Fernau eDoc'", e);
                        sendErrorMailToVendor("Installation fehlgeschlagen", "Die Installation konnte nicht erfolgreich durchgführt werden", e);
                    }
                }
            }, INSTALL_KFZPRINTER_DELAY);

        } catch (IOException e) {
            printerReady = false;
            printerNotReadyReason = "Fehler während der Druckerprüfung: " + e.getLocalizedMessage();
            LOG.error("Fehler bei der Installation des KFZ3000-Druckers", e);
            sendErrorMailToVendor("Fehler bei der Druckerprüfung", "Während der Prüfung des Installationsstatus kam es zu einer Ausnahme", e);
        } catch (PrinterCheckException e) {
            printerReady = false;
            printerNotReadyReason = "Fehler während der Installation: " + e.getLocalizedMessage();
            LOG.error("Fehler bei der Installation des KFZ3000-Druckers", e);
            sendErrorMailToVendor("Fehler bei der Druckerprüfung", "Während der Prüfung des Installationsstatus kam es zu einer Ausnahme", e);
        } catch (RuntimeException e) {
            printerReady = false;
            printerNotReadyReason = "Fehler während der Druckerprüfung: " + e.getLocalizedMessage();
            LOG.error("Fehler bei der Installation des KFZ3000-Druckers", e);
            sendErrorMailToVendor("Fehler bei der Druckerprüfung", "Während der Prüfung des Installationsstatus kam es zu einer Ausnahme", e);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the thread running the lookup if it is still blocked.
            isPrinterInstalled.cancel(true);
            printerReady = false;
            LOG.error("Fehler bei der Prüfung installierter Drucker. Die Windows-API ist blockiert!", e);
        } catch (InterruptedException | ExecutionException e) {
            printerReady = false;
            LOG.error("Fehler bei der Prüfung installierter Drucker!", e);
        }

    }

    @Override
    public boolean isPrinterReady() {
        return printerReady;
    }

    @Override
    public String getPrinterName() {
        return printerName;
    }

    /**
     * Null whenever start() did not end on the "driver and printer present" path and no
     * installation has succeeded yet.
     */
    @Override
    public Version getDriverVersion() {
        return driverVersion;
    }

    @Override
    public String getPrinterNotReadReason() {
        return printerNotReadyReason;
    }

    @Override
    public String getPrinterDriverName() {
        // A fixed name, independent of what start() found.
        return "PDF24";
    }

    /**
     * Unter Produktivumgebungen wird das Drucksystem im Basisverzeichnis des Servers erwartet.
     * Während der Entwicklung wird das Archiv aus der Paketumgebung herangezogen.
     * 
     * @return Pfad zum ausgelieferten Drucksystem
     */
    private Path getDistributedArchiveFile() {
        // In production the archive is expected in the server base directory; in the development
        // environment the path is replaced by a relative path, which resolves against the
        // process's working directory.
        Path archive = serverContext.getBaseDir().toPath().resolve("PDFPrinterInstall.7z");
        if (Environment.IS_DEVELOPMENT_ENVIRONMENT) {
            archive = Paths.get("../server_api/package/PDFPrinterInstall.7z");
        }
        return archive;
    }

    @Override
    public synchronized void testseiteErkannt() {
        LOG.info("Testseite wurde erkannt");
    }

    /**
     * Entpackt das ausgelieferte Drucksystem, ermittelt dessen Version mit
     * <code>PDFPrinterInstall.exe /v</code> und installiert es still mit
     * <code>/s /i</code>.
     */
    private void installPrinter() throws PrinterDriverInstallationException {
        
        // Die Installation läuft unter dem gemeinsamen Lock

        Lock lock = LockContext.getSharedLock();
        // The whole installation holds the shared lock from LockContext, so other code using the
        // same lock waits; the outer finally always releases it.
        try {
            lock.lock();
            LOG.info(String.format("Beginne Installation des Druckers '%s'", printerName));

            Version distributedVersion = null;
            // The same temp folder that start() uses; start() has already removed it in its own
            // finally before this task is scheduled.
            Path outPath = serverContext.getTmpPath().resolve("eDoc");
            Path binary = outPath.resolve("PDFPrinterInstall.exe");

            try {
                try {
                    Files.createDirectories(outPath);
                    // Here the whole archive is extracted, not only the two files that start()
                    // needs.
                    Utils.extract7zArchive(getDistributedArchiveFile(), outPath);
                } catch (IOException e) {
                    throw new PrinterDriverInstallationException("Fehler beim Entpacken der Installationsdateien", e);
                }

                try {
                    // The shipped version is queried again because start() kept it only in a local
                    // variable.
                    ExecutionResult result = Utils.executeCommand(outPath, binary.toAbsolutePath().toString(), "/v");
                    if (result.getExitCode() != 0) {
                        LOG.error(String.format("Exit-Code: %d, Output: %s",result.getExitCode(), result.getMergedOut()));
                        throw new PrinterDriverInstallationException("Fehler bei der Versionsprüfung unserer ausgelieferten PDF-Treiberversion (Exit-Code: " + result.getExitCode() + ")");
                    }
                    distributedVersion = Version.parseString(result.getOutputString().trim());
                } catch (IOException e) {
                    throw new PrinterDriverInstallationException("Fehler bei der Versionsprüfung unserer ausgelieferten PDF-Treiberversion (Ausführung des Kommandos)", e);
                }

                LOG.info(String.format("Installation der Drucker-Version '%s'", distributedVersion));

                try {
                    // Stille Installation; der Ausgabepfad für die PDF-Dateien wird per Umgebungsvariable übergeben
                    Map<String, String> env = new HashMap<>();
                    // The installer receives the absolute PDF spool path through an environment
                    // variable and not as a command-line argument.
                    env.put("CPS_EDOC_OUTPUT_PATH", printService.getPDFSpoolPath().getAbsolutePath());
                    ExecutionResult result = Utils.executeCommand(env, outPath, 0L, binary.toAbsolutePath().toString(), "/s", "/i");
                    if (result.getExitCode() != 0) {
                        // On failure, the installer's install.log is logged before the finally
                        // deletes outPath; if the log cannot be read, that is only logged, so the
                        // exception thrown still reports the exit code.
                        Path logFile = outPath.resolve("install.log");
                        LOG.error(String.format("Exit-Code: %d, Output: %s", result.getExitCode(), result.getMergedOut()));
                        try {
                            LOG.error("Inhalt der Logdatei:\n" + Utils.readFileContentAsString(logFile.toFile()));
                        } catch (IOException e) {
                            LOG.error("Logfile konnte nicht ausgelesen werden", e);
                        }
                        throw new PrinterDriverInstallationException("Fehler bei der Installation des Druckertreiber (Exit-Code: " + result.getExitCode() + ")");
                    }
                    // The driver version and then printerReady are set only after exit code 0; the
                    // not-ready reason is left unchanged.
                    driverVersion = distributedVersion;
                } catch (IOException e) {
                    throw new PrinterDriverInstallationException("Fehler bei der Versionsprüfung unserer ausgelieferten PDF-Treiberversion (Ausführung des Kommandos)", e);
                }
                LOG.info("Installation erfolgreich! PDF-Drucksystem ist aktiv");
                printerReady = true;
            } finally {
                Utils.deleteDirectoryRecursive(outPath.toFile(), true);
            }
        } finally {
            lock.unlock();
        }
        
    }

    /**
     * Sends an Error notification with the source "PrintService" to the vendor recipient,
     * including the exception.
     */
    private void sendErrorMailToVendor(String subject, String body, Throwable e) {
        serverContext.getMailEngine().sendNotification(NotificationType.Error, SpecialRecipient.VENDOR, "PrintService", subject, body, e);
    }

}
