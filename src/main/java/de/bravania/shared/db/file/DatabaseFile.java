package de.bravania.shared.db.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

import de.bravania.shared.db.file.metadata.Metadata;

/**
 * Eine im Datenbank-Dateiserver abgelegte Datei
 */
public interface DatabaseFile {

	/**
	 * This id is the one passed to DatabaseFileServer.loadFile and markForAutoDelete.
	 */
	int getId();

	String getName();

	String getMediaType();

	Metadata getMetadata();

	/** Öffnet den Inhalt der Datei; der Aufrufer schließt den Stream */
	InputStream getInputStream() throws DatabaseFileException;

	/** Schreibt den Inhalt der Datei in die angegebene Datei (eine vorhandene wird ersetzt) */
	void downloadToFile(Path target) throws IOException, DatabaseFileException;
}
