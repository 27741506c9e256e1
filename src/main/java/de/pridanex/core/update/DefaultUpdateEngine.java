/*
 * Checks an update server over HTTP for DMS update packages and server update packages. initEngine
 * builds the HttpClient, which fetchUpdates needs, so it must run before any check. startEngine
 * registers a daily job that runs startUpdate when autoinstall is enabled. DMS packages are
 * installed one after another while the server offers one based on the installed build; a server
 * update is downloaded into the update directory and then triggers a reboot with the update flag.
 * Both check methods are synchronized on the engine, so a manual run and a scheduled run never
 * overlap.
 */
package de.pridanex.core.update;

import de.pridanex.api.cron.StaticCronTaskIntervall;
import de.pridanex.core.ServerContext;
import de.pridanex.core.dms.DMSEngine;
import de.pridanex.core.dms.DMSUpdateListener;
import de.pridanex.core.dms.LockException;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.StateException;
import de.pridanex.core.statics.ServerConstants;
import de.pridanex.core.update.dms.DMSUpdateException;
import de.pridanex.core.update.dms.DMSUpdatePackage;
import de.pridanex.core.update.dms.DMSUpdatePackageFormatException;
import de.pridanex.core.update.dms.FileInfo;
import de.pridanex.core.utils.SequentialDownloadManager;
import de.pridanex.shared.UserContext;
import de.pridanex.shared.security.User;
import de.lanvotix.globals.Version;
import de.lanvotix.globals.mail.NotificationType;
import de.lanvotix.globals.mail.SpecialRecipient;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holt Updates vom Updateserver (Einstellung "updater.url"):
 * <ul>
 * <li>GET {url}/dms?build=N liefert {"updates":[{"uuid","basedOnBuild","updatesToBuild","file"}]};
 * die Pakete werden als {@link DMSUpdatePackage} nacheinander eingespielt, solange eines auf dem
 * aktuellen DMS-Build aufbaut.</li>
 * <li>GET {url}/server?version=V&amp;build=N liefert {"updates":[{"version","build","file"}]}; das
 * neueste Paket wird in das Update-Verzeichnis geladen und der Server zur Installation neu
 * gestartet.</li>
 * </ul>
 * "file" ist relativ zur Adresse des Updateservers. Täglich wird automatisch gesucht, wenn
 * "updater.autoinstall" gesetzt ist; DMS-Updates entfallen mit "dmsupdater.disabled".
 */
public class DefaultUpdateEngine extends AbstractServerEngine implements UpdateEngine {

    private static final Logger LOG = LoggerFactory.getLogger(DefaultUpdateEngine.class);

    /**
     * Used whenever updater.url is not set. resolve adds the trailing slash itself if a configured
     * value lacks it.
     */
    static final String DEFAULT_UPDATE_URL = "http://127.0.0.1:8095/update/";

    /** Ausführungsflag des Neustarts, mit dem der Starter ein geladenes Server-Update einspielt */
    public static final int EXECUTION_FLAG_UPDATE = 3;

    private final ServerContext serverContext;
    /**
     * Stays null until initEngine has run.
     */
    private HttpClient httpClient;

    public DefaultUpdateEngine(ServerContext serverContext) {
        this.serverContext = serverContext;
        // Beide Einstellungen werden bei jeder Updatesuche gelesen und gelten damit sofort
        serverContext.addConfigListener((event, isTest) -> {
            if (isTest) {
                // In test mode only these two keys are marked as accepted.
                event.setOkTestResults("updater.autoinstall", "dmsupdater.disabled");
            }
        });
    }

    @Override
    public String getEngineName() {
        return "Update-Engine";
    }

    @Override
    public void initEngine() throws EngineException, StateException {
        setEngineState(EngineState.INITIALIZING);
        // The client uses the JVM's default proxy selector and a 30-second connect timeout. NORMAL
        // redirects are followed except from HTTPS to HTTP.
        httpClient = HttpClient.newBuilder()
                .proxy(ProxySelector.getDefault())
                .connectTimeout(Duration.ofSeconds(30))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        setEngineState(EngineState.INITIALIZED);
    }

    @Override
    public void startEngine() throws EngineException, StateException {
        setEngineState(EngineState.STARTING);
        serverContext.getCronEngine().addStaticQuarzJob(context -> {
            // The setting is read at each run, so switching it takes effect at the next scheduled
            // run without a restart.
            if (!serverContext.getServerConfig().getBoolean("updater.autoinstall")) {
                LOG.debug("Automatische Updates sind deaktiviert");
                return;
            }
            try {
                startUpdate();
            } catch (UpdateException e) {
                // The error is logged and not propagated out of the job.
                LOG.error("Fehler bei der automatischen Updateprüfung: " + e.getLocalizedMessage(), e);
            }
        }, StaticCronTaskIntervall.DAILY);
        setEngineState(EngineState.STARTED);
    }

    @Override
    public void startUpdate() throws UpdateException {
        // DMS updates come first. If they throw UpdateException, the server check is not reached.
        checkDMSUpdatesOnly();
        checkServerUpdatesOnly();
    }

    @Override
    public synchronized void checkServerUpdatesOnly() throws UpdateException {
        // The version is URL-encoded, while the build number is appended as it is.
        String query = "server?version=" + encode(ServerConstants.VERSION.toString()) + "&build=" + ServerConstants.BUILD;
        JSONObject newest = null;
        for (JSONObject update : fetchUpdates(query)) {
            // Picks the highest build strictly above the current one. With current build 120 and
            // offers 118, 125 and 123, the result is 125. On equal builds the first offer is kept.
            if (update.getInt("build") > ServerConstants.BUILD && (newest == null || update.getInt("build") > newest.getInt("build"))) {
                newest = update;
            }
        }
        if (newest == null) {
            LOG.info("Keine Server-Updates vorhanden");
            return;
        }
        String version = newest.getString("version");
        // The file name is built from the version string and placed in the update directory under
        // the base path.
        Path target = serverContext.getBasePath().resolve("update").resolve("server-" + version + ".zip");
        download(newest.getString("file"), target);
        LOG.info("Server-Update " + version + " (Build " + newest.getInt("build") + ") wurde geladen. Der Server wird zur Installation neu gestartet");
        // Der Neustart läuft als Systembenutzer, wie der monatliche Neustart: der Cronjob hat keinen angemeldeten Benutzer
        UserContext.SetUser(User.SYSTEM);
        try {
            // The reboot uses flag 3, and the finally block clears the user even if reboot throws.
            serverContext.reboot(EXECUTION_FLAG_UPDATE, "Installation des Server-Updates " + version);
        } finally {
            UserContext.Clear();
        }
    }

    @Override
    public synchronized void checkDMSUpdatesOnly() throws UpdateException {
        if (serverContext.getServerConfig().getBoolean("dmsupdater.disabled")) {
            LOG.info("DMS-Updates sind deaktiviert");
            return;
        }
        DMSEngine dmsEngine = serverContext.getDmsEngine();
        int installed = 0;
        JSONObject next;
        // The installed build is read again before each search, so chained packages 100→101 and
        // then 101→102 install in order. The loop ends when nothing is based on the current build,
        // or when an install throws.
        while ((next = findDMSUpdate(dmsEngine.getDmsVersion().getBuild())) != null) {
            installDMSUpdate(dmsEngine, next);
            installed++;
        }
        LOG.info(installed == 0 ? "Keine DMS-Updates vorhanden" : installed + " DMS-Update(s) eingespielt");
    }

    /**
     * Liefert das Update, das auf dem angegebenen Build aufbaut, oder null.
     */
    private JSONObject findDMSUpdate(int currentBuild) throws UpdateException {
        for (JSONObject update : fetchUpdates("dms?build=" + currentBuild)) {
            // A package whose target build is not higher than its base is skipped. Among the
            // matches, the first one in the server's order is returned.
            if (update.getInt("basedOnBuild") == currentBuild && update.getInt("updatesToBuild") > currentBuild) {
                return update;
            }
        }
        return null;
    }

    private void installDMSUpdate(DMSEngine dmsEngine, JSONObject update) throws UpdateException {
        String uuid = update.getString("uuid");
        // The package is stored in the temp directory under its uuid and is deleted in the finally
        // block whatever the outcome.
        Path packageFile = serverContext.getTmpPath().resolve("dmsupdate-" + uuid + ".zip");
        // A download failure throws before the try block, so it sends no error mail.
        download(update.getString("file"), packageFile);

        StringBuilder report = new StringBuilder();
        DMSUpdatePackage dmsUpdatePackage = null;
        boolean keepBackup = false;
        // Ab dem Einspielen der Dateien ist das DMS verändert, jeder spätere Fehler lässt die Sicherung stehen
        boolean dmsModified = false;
        try {
            // Jeder Versuch bekommt ein eigenes Verzeichnis, damit eine stehengebliebene Sicherung nicht überschrieben wird
            dmsUpdatePackage = new DMSUpdatePackage(packageFile.toFile(), Files.createTempDirectory(serverContext.getTmpPath(), "dmsupdate-" + uuid + "-").toFile(),
                    serverContext);
            // The collected messages form the report used in both the success mail and the error
            // mail.
            dmsUpdatePackage.setUpdateMonitor(message -> report.append(message).append('\n'));
            // The base build declared inside the package is checked again against the installed
            // build, independently of the values in the server's listing.
            if (dmsUpdatePackage.getBasedOnBuild() != dmsEngine.getDmsVersion().getBuild()) {
                throw new UpdateException("Das DMS-Update " + uuid + " baut auf Build " + dmsUpdatePackage.getBasedOnBuild() + " auf, installiert ist Build "
                        + dmsEngine.getDmsVersion().getBuild());
            }

            // The lock is held only while files are installed, and the finally block releases it
            // even if installUpdate throws.
            dmsEngine.requestDMSLock("update " + uuid);
            List<FileInfo> files;
            try {
                files = dmsUpdatePackage.installUpdate();
            } finally {
                dmsEngine.releaseDMSLock();
            }
            // This flag is set only after installUpdate has returned normally. A
            // DMSUpdateException thrown during the install reports the change through
            // isDmsModified instead.
            dmsModified = true;

            Version newVersion = Version.parseString(dmsUpdatePackage.getVersion());
            // The version string comes from the package, but its build is replaced by the
            // package's target build.
            newVersion.setBuild(dmsUpdatePackage.getUpdatesToBuild());
            dmsEngine.setDmsVersion(newVersion);
            // Stored in the format dd.MM.yyyy HH:mm:ss.
            serverContext.getServerProperties().setString("dmsupdater.last.installed.date", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()));
            dmsEngine.fireDMSUpdatedInstalled(new DMSUpdateListener.DMSUpdateEvent(newVersion));

            for (FileInfo file : files) {
                report.append(file).append('\n');
            }
            LOG.info("DMS-Update " + uuid + " auf Version " + newVersion + " eingespielt");
            serverContext.getMailEngine().sendNotification(NotificationType.Information, SpecialRecipient.ADMIN, "Updatesystem",
                    "DMS-Update auf Version " + newVersion + " eingespielt", report.toString());
        } catch (DMSUpdatePackageFormatException | DMSUpdateException | LockException | IOException | RuntimeException e) {
            String subject = "DMS-Update " + uuid + " fehlgeschlagen";
            // The backup is kept only when the DMS was changed and a package with a backup exists.
            // For example, a mail failure after a successful install leaves dmsModified true, so
            // the backup path is added to the subject and the backup is kept.
            if ((dmsModified || e instanceof DMSUpdateException dmsUpdateException && dmsUpdateException.isDmsModified()) && dmsUpdatePackage != null
                    && dmsUpdatePackage.hasBackup()) {
                // Die Sicherung bleibt für die Wiederherstellung von Hand erhalten
                subject += ". Das DMS wurde bereits verändert, Sicherung: " + dmsUpdatePackage.getBackupFile();
                keepBackup = true;
            }
            // Failures go to the VENDOR recipient together with the report and the exception,
            // while the success mail goes to ADMIN.
            serverContext.getMailEngine().sendNotification(NotificationType.Error, SpecialRecipient.VENDOR, "Updatesystem", subject, report.toString(), e);
            throw new UpdateException("Fehler beim Einspielen des DMS-Updates " + uuid + ": " + e.getLocalizedMessage(), e);
        } finally {
            // Temporary files are removed unless a backup was kept for manual restore.
            if (dmsUpdatePackage != null && !keepBackup) {
                dmsUpdatePackage.cleanAll();
            }
            try {
                // Deleting the package can fail without consequence; the failure is only logged.
                Files.deleteIfExists(packageFile);
            } catch (IOException e) {
                LOG.warn("Das DMS-Updatepaket " + packageFile + " konnte nicht gelöscht werden");
            }
        }
    }

    private List<JSONObject> fetchUpdates(String query) throws UpdateException {
        // Each request times out after one minute.
        HttpRequest request = HttpRequest.newBuilder(resolve(query)).timeout(Duration.ofMinutes(1)).GET().build();
        try {
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Any status other than 200 is treated as an error. Redirects have already been
            // followed by the client at this point.
            if (response.statusCode() != 200) {
                throw new UpdateException("Der Updateserver antwortete mit Status " + response.statusCode());
            }
            // A body that is not a JSON object or lacks "updates" raises JSONException, which
            // becomes an UpdateException below.
            JSONArray updates = new JSONObject(response.body()).getJSONArray("updates");
            List<JSONObject> result = new ArrayList<>();
            for (int i = 0; i < updates.length(); i++) {
                result.add(updates.getJSONObject(i));
            }
            return result;
        } catch (IOException | JSONException e) {
            throw new UpdateException("Fehler bei der Abfrage des Updateservers: " + e.getLocalizedMessage(), e);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the exception is wrapped.
            Thread.currentThread().interrupt();
            throw new UpdateException("Die Abfrage des Updateservers wurde unterbrochen", e);
        }
    }

    private void download(String file, Path target) throws UpdateException {
        try {
            // Missing parent directories of the target are created first.
            Files.createDirectories(target.getParent());
            URL url = resolve(file).toURL();
            SequentialDownloadManager downloads = new SequentialDownloadManager(serverContext.getTmpPath().toFile());
            downloads.append(url).start();
            downloads.downloadFile(url, target.toFile());
        } catch (IOException e) {
            throw new UpdateException("Fehler beim Laden des Updates " + file + ": " + e.getLocalizedMessage(), e);
        }
    }

    private URI resolve(String path) {
        String base = serverContext.getServerConfig().getString("updater.url", DEFAULT_UPDATE_URL);
        return URI.create(base.endsWith("/") ? base : base + "/").resolve(path);
    }

    private static String encode(String value) {
        // This is form encoding, so for example a space becomes "+".
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
