package de.pridanex.core.utils;

import java.nio.file.attribute.FileTime;

/**
 * Eine Datei oder ein Verzeichnis der Klassenpfad-Resourcen, ob im Jar oder auf dem Dateisystem.
 */
public interface ResourceFile {

	/**
	 * isDirectory and isRegularFile drive the FILES_ONLY and DIRECTORIES_ONLY filters in
	 * Utils.listResourceDirectory.
	 */
	boolean isDirectory();

	boolean isRegularFile();

	String getFileName();

	String getPath();

	FileTime getLastModifiedTime();
}
