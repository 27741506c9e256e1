package de.pridanex.core.utils;

/**
 * Nimmt den Fortschritt eines laufenden Downloads auf und gibt ihn an einen später gesetzten Monitor
 * weiter, der zuerst den bisherigen Stand erhält.
 */
class DownloadMonitorAdapter implements Utils.DownloadMonitor {

	private Utils.DownloadMonitor adapterMonitor;
	private long bytesRead;
	/**
	 * -1 means the size is unknown, matching DownloadMonitor, until the first progress call.
	 */
	private long totalBytes = -1;

	@Override
	public synchronized void progress(long bytesRead, long totalBytes) {
		this.bytesRead = bytesRead;
		this.totalBytes = totalBytes;
		if (adapterMonitor != null) {
			adapterMonitor.progress(bytesRead, totalBytes);
		}
	}

	/**
	 * The monitor must not be null; it first receives the last known state, even if no progress
	 * has happened yet.
	 */
	synchronized void setAdapterMonitor(Utils.DownloadMonitor adapterMonitor) {
		this.adapterMonitor = adapterMonitor;
		adapterMonitor.progress(bytesRead, totalBytes);
	}
}
