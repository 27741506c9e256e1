package de.pridanex.core.utils.cleanup;

import de.pridanex.core.ServerContext;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.statics.Environment;
import de.pridanex.core.utils.DateUtils;
import de.pridanex.core.utils.Utils;
import de.renvofen.commons.FileUtils;
import de.bravania.shared.config.Configuration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Dieser Kontext behandelt die Anmeldung und Aktivierung der diversen regelmäßigen
 * Bereinigungsaufgaben (je nach Reinigungsstufe nacheinander).
 */
public class CleanupContext {

    private static final Logger LOG = LoggerFactory.getLogger(CleanupContext.class);

    
    /**
     * Bereinigt eine Verzeichnisstruktur. Aus dem Verzeichnis werden alle Dateien und
     * Verzeichnisse rekursiv entfernt, die mindestens das angegebene Alter besitzen.
     * 
     * <b>Achtung: Anstelle von {@link File#listFiles() listFiles()} sollte im Zweifelsfall
     * eine Funktion verwendet werden, die über einen Stream arbeitet, um den Java-Heap
     * nicht mit großen Dateianzahlen zu belasten.</b>
     *  
     * @param directory Verzeichnis, das bereinigt werden soll.
     * @param keepAge Maximales Alter der aufzubewahrenden Dateien in Millisekunden
     * @return Statistik der entfernten Dateien
     */
    public static RemovedFilesStats cleanDirectory(File directory, long keepAge) { 
        RemovedFilesStats stats = new RemovedFilesStats();
        // Ab dieser Zeit werden Dateien gelöscht (lastModified Zeit ist kleiner oder gleich)
        long keepTime = System.currentTimeMillis() - keepAge;
        File[] files = directory.listFiles();
        // Nicht lesbare Verzeichnisse liefern null
        if(files == null)
            return stats;
        for(File file : files) {
            // A directory is judged by its own modification time; a recent directory is skipped
            // even if it holds old files.
            if(file.lastModified() <= keepTime) {
                if(file.isDirectory()) {
                    // Recurses first so the directory is empty before delete; delete fails
                    // silently if newer entries remain inside.
                    stats.add(cleanDirectory(file, keepAge));
                    file.delete();
                }
                else {
                    stats.add(file);
                    // The return value of delete is ignored, so stats count files even when they
                    // could not be removed.
                    file.delete();
                }
            }
        }
        return stats;
    }
    
    
    private ServerContext context;
    
    /**
     * Copy-on-write lists let listeners be added or removed while a cleanup loop iterates over
     * them.
     */
    private List<DailyCleanupListener> dailyCleanupListeners = new CopyOnWriteArrayList<>();
    private List<WeeklyCleanupListener> weeklyCleanupListeners = new CopyOnWriteArrayList<>();
    
    /**
     * Konstruktor für den Cleanup Context.
     * @param context Zugehöriger Serverkontext
     */
    public CleanupContext(ServerContext context) {
        this.context = context;
    }
    
    
    /**
     * Registriere einen neuen Listener der auf die tägliche Bereinigung reagiert.
     * Wenn der Listener bereits registriert ist, wird er nicht ein zweites mal hinzugefügt.
     * @param listener Listener
     */
    public void addDailyCleanupListener(DailyCleanupListener listener) {
        // Schaue, ob der Listener bereits in der Liste enthalten ist (Es dürfen keine doppelten Listener enthalten sein)
        boolean isAlreadyRegistered = false;
        for(DailyCleanupListener l : dailyCleanupListeners) {
            // Identity comparison, so an equal but distinct listener object is added again.
            if(l == listener) {
                isAlreadyRegistered = true;
                break;
            }
        }
        if(!isAlreadyRegistered)
            dailyCleanupListeners.add(listener);
    }
    
    /**
     * Melde einen Listener wieder ab.
     * @param listener Listener
     */
    public void removeDailyCleanupListener(DailyCleanupListener listener) {
        // Removal uses equals, unlike the identity check when adding.
        dailyCleanupListeners.remove(listener);
    }
    
    /**
     * Registriere einen neuen Listener der auf die wöchentliche Bereinigung reagiert.
     * Wenn der Listener bereits registriert ist, wird er nicht ein zweites mal hinzugefügt.
     * @param listener Listener
     */
    public void addWeeklyCleanupListener(WeeklyCleanupListener listener) {
        // Schaue, ob der Listener bereits in der Liste enthalten ist (Es dürfen keine doppelten Listener enthalten sein)
        boolean isAlreadyRegistered = false;
        for(WeeklyCleanupListener l : weeklyCleanupListeners) {
            if(l == listener) {
                isAlreadyRegistered = true;
                break;
            }
        }
        if(!isAlreadyRegistered)
            weeklyCleanupListeners.add(listener);
    }
    
    /**
     * Melde einen Listener wieder ab.
     * @param listener Listener
     */
    public void removeWeeklyCleanupListener(WeeklyCleanupListener listener) {
        weeklyCleanupListeners.remove(listener);
    }
    
    /**
     * Starte die tägliche Bereinigung.
     */
    public void startDailyCleanup() {
        
        // Lösche die alte pgsql.zip Datei aus dem Hauptverzeichnis, falls vorhanden
        Path oldPath = context.getBasePath().resolve("pgsql.zip");
        try {
            if(Files.exists(oldPath)) {
                LOG.info("Bereinigung: Lösche " + oldPath.toAbsolutePath().toString());
                Files.delete(oldPath);
            }
        }
        catch(IOException e) {
            LOG.error("Datei " + oldPath.toString() + " konnte nicht entfernt werden", e);
        }
        
        // Lösche die alte Mustang Version, falls vorhanden
        oldPath = context.getBasePath().resolve("Mustang-CLI-2.7.2.jar");
        try {
            if(Files.exists(oldPath)) {
                LOG.info("Bereinigung: Lösche " + oldPath.toAbsolutePath().toString());
                Files.delete(oldPath);
            }
        }
        catch(IOException e) {
            LOG.error("Datei " + oldPath.toString() + " konnte nicht entfernt werden", e);
        }
        
        // Lösche die PridaNexStarter.exe.update, falls vorhanden!
        oldPath = context.getBasePath().resolve("PridaNexStarter.exe.update");
        try {
            if(Files.exists(oldPath)) {
                LOG.info("Bereinigung: Lösche " + oldPath.toAbsolutePath().toString());
                Files.delete(oldPath);
            }
        }
        catch(IOException e) {
            LOG.error("Datei " + oldPath.toString() + " konnte nicht entfernt werden", e);
        }
        
        // Rufe die Aufträge Synchronisation auf
        try {
            context.getDmsEngine().getFileIOProxy().refreshAukoTable();
        }
        catch(CobolRuntimeException e) {
            LOG.error("Fehler bei der täglichen Prüfung der Auftragssynchronisation", e);
        }
        
        // Rufe die Adress Synchronisation auf
        try {
            context.getDmsEngine().getFileIOProxy().refreshAdreTable();
        }
        catch(CobolRuntimeException e) {
            LOG.error("Fehler bei der täglichen Prüfung der Adresssynchronisation", e);
        }
       
        if(!Environment.IS_TEST_ENVIRONMENT) { // Logging und Debugging Einstellungen werden nur außerhalb der Test Umgebung zurückgesetzt
            Configuration serverConfig = context.getServerConfig();
            // Only resets when at least one of the three keys differs from its default.
            if(!serverConfig.isDefault("debugging.core") || !serverConfig.isDefault("debugging.global") || !serverConfig.isDefault("logger.server.level")) {
                // Zeitpunkt ermitteln, an dem der Wert geändert wurde
                Date lastLogChange = context.getServerProperties().getDate("log-or-debug.last.change", new Date(0));
                // entspricht dies mehr als 30 Tagen
                if(ChronoUnit.DAYS.between(DateUtils.asLocalDateTime(lastLogChange), LocalDateTime.now()) > 30) {
                    LOG.warn("Die Logging- und/oder Debugging-Einstellungen weichen seit mehr als 30 Tagen vom Standard ab und werden jetzt zurück gesetzt");
                    serverConfig.delete("debugging.core");
                    serverConfig.delete("debugging.global");
                    serverConfig.delete("logger.server.level");
                    // Applies the level read back after deletion, so the running logger matches
                    // the stored default at once.
                    context.getLoggerEngine().setServerLogLevel(Level.valueOf(serverConfig.getString("logger.server.level")));
                }
            }
        }
        
        // Benachrichtige alle Listener der täglichen Bereinigung
        for(DailyCleanupListener listener : dailyCleanupListeners)
            listener.cleanupDaily();
    }
    
    /**
     * Starte die wöchentliche Bereinigung.
     */
    public void startWeeklyCleanup() {
        
        // In der Entwicklungsumgebung wird keine wöchentliche Bereinigung durchgeführt
        if(Environment.IS_DEVELOPMENT_ENVIRONMENT)
            return;

        // The repository cleanup runs even if removing files from the base directory had no
        // effect.
        cleanPridaNexPath();
        cleanRepositoryPath();
        
        // Benachrichtige alle Listener
        for(WeeklyCleanupListener listener : weeklyCleanupListeners)
            listener.cleanupWeekly();
    }
    
    private void cleanPridaNexPath() {
        /* Lösche das Verzeichnis acu/ aus dem Hauptverzeichnis wieder */
        File pridaNexBasePath = context.getBaseDir();
        File file = new File(pridaNexBasePath, "acu");
        if(file.exists())
            FileUtils.delete(file);
        
        // Entferne das debugServer.cmd aus dem Hauptverzeichnis
        file = new File(pridaNexBasePath, "debugServer.cmd");
        // The result is ignored; a missing file is normal.
        file.delete();
    }
    
    private void cleanRepositoryPath() {
        /* Entferne aus dem Verzeichnis $dmsupdatebackups im workpath alle Einträge, die älter als 30 Tage sind */
        File directory = new File(ServerContext.getSingleInstance().getServerProperties().getCoreWorkPath(), "$dmsupdatebackups");
        if(directory.exists()) {
            // 2592000000 ms is 30 * 24 * 60 * 60 * 1000.
            RemovedFilesStats stats = cleanDirectory(directory, 2592000000L); /* 30 Tage in Millisekunden */
            LOG.info("Verzeichnis " + directory.getAbsolutePath() + " wurde bereinigt."
                    + " Dateien Entfernt: " + stats.getFiles() + ", Speicher freigegeben: " + Utils.humanReadableByteCount(stats.getSize(), false));
        }        
    }
}
