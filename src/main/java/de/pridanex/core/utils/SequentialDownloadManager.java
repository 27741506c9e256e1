package de.pridanex.core.utils;

import de.renvofen.commons.FileDigest;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.DigestException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ein Manager, der mehrere Dateien nacheinander in einem eigenen Thread herunterlädt.
 * Tritt bei einem Download ein Fehler auf, werden keine weiteren Downloads mehr ausgeführt.
 */
public class SequentialDownloadManager extends Thread {
    private static final Logger LOG = LoggerFactory.getLogger(SequentialDownloadManager.class);
    
    
    /**
     * Konstruktor.
     * @param tempDirectory Ein Verzeichnis, in das für jeden neuen Download eine temporäre Datei angelegt wird.
     */
    public SequentialDownloadManager(File tempDirectory) {
        this.tempDirectory = tempDirectory;
    }
    
    /**
     * Hänge einen neuen Download an.
     * @param url URL der Datei, die heruntergeladen werden soll
     * @return This
     * @throws IOException Wird geworfen, wenn die temporäre Datei nicht angelegt werden kann
     */
    public synchronized SequentialDownloadManager append(URL url) throws IOException {
        // Once run has ended, the queue is no longer polled, so later downloads would never start.
        if(finished)
            throw new RuntimeException("Der DownloadManager hat seine Downloads bereits abgeschlossen und kann keine weiteren Downloads aufnehmen");
        DownloadFile dlFile = new DownloadFile(url);
        // Every appended download gets its own temp file in tempDirectory; it is moved to the
        // output file only when downloadFile is called for that URL.
        File tempFile = File.createTempFile("download", null, tempDirectory);
        dlFile.setTempFile(tempFile);
        downloadFiles.add(dlFile);
        LOG.debug("Hinzufügen eines neuen Downloads: " + dlFile);
        return this;
    }
    
    @Override
    public void run() {
        try {
            while(true) {
                synchronized(this) {
                    // The queue and activeDownload are read under the same lock as append and
                    // downloadFile, so a caller never sees a half-started download.
                    activeDownload = downloadFiles.poll();
                    if(activeDownload == null)
                        return;
                    // Es gibt einen nächsten Download, wir starten den Download
                    activeDownload.setDownloadState(DownloadFile.DownloadState.RUNNING);
                    activeDownloadMonitor = new DownloadMonitorAdapter();
                }
                try {
                    LOG.debug("Starte Download von: '" + activeDownload.getUrl().toString() + "'");
                    // Entsperre den Haupt Thread, damit der schon starten kann
                    semaphore.release();
                    // Starte den eigentlichen Download 
                    FileDigest digest = Utils.downloadFile(activeDownload.getUrl(), activeDownload.getTempFile(), activeDownloadMonitor);
                    LOG.debug("Download abgeschlossen");
                    // Der Download ist fertig geworden ohne Exception - warte auf das Abholen durch den Haupt Thread
                    semaphore.acquire();
                    activeDownload.setDownloadDigest(digest);
                    activeDownload.setDownloadState(DownloadFile.DownloadState.FINISHED_OK);
                }
                catch(IOException e) {
                    // Der Download ist fertig geworden mit Exception - warte die semaphore ab, dann
                    // ist der Hauptthread sicher gewillt, aus dem Download zu lesen
                    LOG.error("Download wurde abgebrochen: " + e.getLocalizedMessage(), e);
                    // The same handshake as on success; the exception is stored so the caller
                    // waiting in waitForFinish can rethrow it.
                    semaphore.acquire();
                    // Die I/O-Exception wird vom Hauptthread geworfen, damit geht dann auch das herunterladen dieser Datei verloren,
                    // wir fangen hier nicht noch einmal an den download neu zu starten
                    activeDownload.setExceptionDuringDownload(e);
                    activeDownload.setDownloadState(DownloadFile.DownloadState.FINISHED_NOTOK);
                    // After one failed download the remaining queue is abandoned; finally still
                    // marks the manager finished.
                    return;
                }
                synchronized(this) {
                    // Keyed by URL, so appending the same URL twice leaves only the later download
                    // in the map.
                    finishedDownloads.put(activeDownload.getUrl(), activeDownload);
                    activeDownload = null;
                    activeDownloadMonitor = null;
                }
            }
        }
        catch(InterruptedException e) {
            LOG.error(e.getLocalizedMessage(), e);
        }
        finally {
            // Setting finished and releasing here lets downloadFile stop using the semaphore and
            // never block after the thread ends.
            finished = true;
            semaphore.release();
        }
    }
    
    /**
     * Lade eine Datei herunter.
     * @param source Quelle der Datei
     * @param outputFile Ausgabedatei
     * @return Digest
     * @throws IOException
     */
    public FileDigest downloadFile(URL source, File outputFile) throws IOException {
        return downloadFile(source, outputFile, null);
    }

    /**
     * Lade eine Datei herunter, optional mit DownloadMonitor
     * @param source Quelle der Datei
     * @param outputFile Ausgabedatei
     * @param monitor Monitor, der über den Downloadfortschritt aktualisiert wird
     * @return Digest
     * @throws IOException
     */
    public FileDigest downloadFile(URL source, File outputFile, Utils.DownloadMonitor monitor) throws IOException {
        DownloadFile myDownload = null;
        try {
            // Acquires a permit only while the worker is still running; afterwards
            // finishedDownloads no longer changes.
            if(!finished)
                semaphore.acquire();
            myDownload = finishedDownloads.get(source);
            if(myDownload == null) {
                // A URL that is still queued, never appended, or failed earlier fails immediately
                // instead of waiting.
                if(activeDownload == null || !activeDownload.getUrl().equals(source))
                    throw new IOException("Die angegeben Datei wurde noch nicht geladen");
                // Der Download läuft im Moment, wir warten auf die Beendigung
                myDownload = activeDownload;
                // Lets the caller see progress of a download that already started.
                if(monitor != null)
                    activeDownloadMonitor.setAdapterMonitor(monitor);
            }
        }
        catch(InterruptedException e) {
            throw new IOException(e);
        }
        finally {
            if(!finished)
                semaphore.release();
        }
        // Ich bin nun der Besitzer des Downloads und komme unten an die Daten dran
        myDownload.waitForFinish();
        // The temp file is moved away, so fetching the same URL twice fails on the second move.
        de.renvofen.commons.FileUtils.move(myDownload.getTempFile(), outputFile);
        return myDownload.getDownloadDigest();        
    }
    
    /**
     * Lade eine Datei herunter und versichere dich, dass sie bereits bekannt ist (Digest stimmt überein)
     * @param knownFileDigest Bekannte Digest hash der Datei
     * @param source Quelle der Datei
     * @param outputFile Ausgabedatei
     * @throws IOException
     * @throws DigestException wenn der digest nicht mit dem knownFileDigest übereinstimmt 
     */
    public void downloadFileWithDigest(FileDigest knownFileDigest, URL source, File outputFile) throws IOException, DigestException {
        downloadFileWithDigest(knownFileDigest, source, outputFile, null);
    }
    
    /**
     * Lade eine Datei herunter, optional mit DownloadMonitor, und versichere dich, dass sie bereits bekannt ist (Digest stimmt überein)
     * @param knownFileDigest Bekannte Digest hash der Datei
     * @param source Quelle der Datei
     * @param outputFile Ausgabedatei
     * @param monitor Monitor, der über den Downloadfortschritt aktualisiert wird
     * @throws IOException
     * @throws DigestException wenn der digest nicht mit dem knownFileDigest übereinstimmt 
     */
    public void downloadFileWithDigest(FileDigest knownFileDigest, URL source, File outputFile, Utils.DownloadMonitor monitor) throws IOException, DigestException {
        FileDigest fileDigest = downloadFile(source, outputFile, monitor);
        // Each hash is checked only when the known digest has a value for it; a digest with all
        // three null accepts any file.
        if(knownFileDigest.getMd5() != null && !knownFileDigest.getMd5().equals(fileDigest.getMd5()))
            throw new DigestException(MessageFormat.format("Wrong MD5 hash! Downloaded file hash is ''{0}''. The file is known to have hash ''{1}''", fileDigest.getMd5(), knownFileDigest.getMd5()));
        if(knownFileDigest.getSha512() != null && !knownFileDigest.getSha512().equals(fileDigest.getSha512()))
            throw new DigestException(MessageFormat.format("Wrong SHA512 hash! Downloaded file hash is ''{0}''. The file is known to have hash ''{1}''", fileDigest.getSha512(), knownFileDigest.getSha512()));
        if(knownFileDigest.getWhirlpool() != null && !knownFileDigest.getWhirlpool().equals(fileDigest.getWhirlpool()))
            throw new DigestException(MessageFormat.format("Wrong WHIRLPOOL hash! Downloaded file hash is ''{0}''. The file is known to have hash ''{1}''", fileDigest.getWhirlpool(), knownFileDigest.getWhirlpool()));
    }


    
    private Semaphore semaphore = new Semaphore(0);
    
    private Queue<DownloadFile> downloadFiles = new LinkedList<>();
    private Map<URL, DownloadFile> finishedDownloads = new HashMap<>();
    private DownloadFile activeDownload;
    private DownloadMonitorAdapter activeDownloadMonitor;
    
    private File tempDirectory;
    
    private boolean finished = false;
}
