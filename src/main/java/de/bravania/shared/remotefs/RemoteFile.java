/*
 * Describes one file or directory on the server. parseFrom builds it from a Path, and toJSON sends
 * it on.
 */
package de.bravania.shared.remotefs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/**
 * Beschreibung einer Datei oder eines Verzeichnisses des Server-Dateisystems für einen Client
 */
public class RemoteFile {

	private String name;
	private String path;
	private boolean directory;
	private long size;
	private long lastModified;

	public static RemoteFile parseFrom(Path p) throws IOException {
		RemoteFile f = new RemoteFile();
		f.path = p.toAbsolutePath().toString();
		// getFileName is null for a root path, so the absolute path then serves as the name as
		// well.
		f.name = p.getFileName() == null ? f.path : p.getFileName().toString();
		f.directory = Files.isDirectory(p);
		// Directories report size 0. For files, Files.size can throw IOException, as can reading
		// the modification time below.
		f.size = f.directory ? 0 : Files.size(p);
		f.lastModified = Files.getLastModifiedTime(p).toMillis();
		return f;
	}

	public JSONObject toJSON() {
		return new JSONObject().put("name", name).put("path", path).put("directory", directory).put("size", size)
				.put("lastModified", lastModified);
	}
}
