package de.pridanex.core.utils.cleanup;

import java.io.File;

/**
 * Anzahl und Gesamtgröße der bei einer Bereinigung entfernten Dateien.
 */
public class RemovedFilesStats {

	private long files;
	private long size;

	/**
	 * Call this before deleting, since File.length() is 0 for a file that no longer exists.
	 */
	public void add(File file) {
		files++;
		size += file.length();
	}

	/**
	 * Merges the counts of a partial cleanup into this total.
	 */
	public void add(RemovedFilesStats other) {
		files += other.files;
		size += other.size;
	}

	public long getFiles() {
		return files;
	}

	public long getSize() {
		return size;
	}
}
