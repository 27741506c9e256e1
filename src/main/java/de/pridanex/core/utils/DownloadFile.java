/*
 * Holds the state of one download, which is shared between the thread doing the download and the
 * threads waiting for it. setDownloadState wakes every waiter, and waitForFinish blocks until a
 * finished state is reached, then either returns or rethrows the stored error.
 */
package de.pridanex.core.utils;

import de.renvofen.commons.FileDigest;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Ein Download des {@link SequentialDownloadManager} mit Zustand, temporärer Datei und Ergebnis.
 */
class DownloadFile {

	enum DownloadState {
		WAITING, RUNNING, FINISHED_OK, FINISHED_NOTOK
	}

	private final URL url;
	private File tempFile;
	private DownloadState downloadState = DownloadState.WAITING;
	private FileDigest downloadDigest;
	private IOException exceptionDuringDownload;

	DownloadFile(URL url) {
		this.url = url;
	}

	URL getUrl() {
		return url;
	}

	File getTempFile() {
		return tempFile;
	}

	void setTempFile(File tempFile) {
		this.tempFile = tempFile;
	}

	/**
	 * notifyAll wakes every thread in waitForFinish so that each rechecks the state; setting
	 * WAITING or RUNNING just sends them back to waiting.
	 */
	synchronized void setDownloadState(DownloadState downloadState) {
		this.downloadState = downloadState;
		notifyAll();
	}

	FileDigest getDownloadDigest() {
		return downloadDigest;
	}

	void setDownloadDigest(FileDigest downloadDigest) {
		this.downloadDigest = downloadDigest;
	}

	void setExceptionDuringDownload(IOException exceptionDuringDownload) {
		this.exceptionDuringDownload = exceptionDuringDownload;
	}

	/** Wartet auf das Ende des Downloads und wirft dessen Fehler erneut */
	synchronized void waitForFinish() throws IOException {
		// Loops instead of waiting once, because wait can return spuriously or after a state
		// change that is not yet final.
		while (downloadState == DownloadState.WAITING || downloadState == DownloadState.RUNNING) {
			try {
				wait();
			} catch (InterruptedException e) {
				// Restores the interrupt flag before turning the interruption into an IOException
				// for the caller.
				Thread.currentThread().interrupt();
				throw new IOException("Warten auf den Download von " + url + " unterbrochen", e);
			}
		}
		if (downloadState == DownloadState.FINISHED_NOTOK) {
			// Rethrows the exception that was recorded, or a generic IOException if none was set.
			throw exceptionDuringDownload != null ? exceptionDuringDownload : new IOException("Download von " + url + " fehlgeschlagen");
		}
	}

	@Override
	public String toString() {
		return url + " (" + downloadState + ")";
	}
}
