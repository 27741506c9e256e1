package de.bravania.shared.db.file;

import java.sql.Connection;

import de.bravania.shared.db.file.metadata.MetadataBuilder;

/**
 * Dateiserver in der Datenbank; jeder Service hat einen eigenen (Service-ID als Präfix)
 */
public interface DatabaseFileServer {

	/** @return die Service-ID dieses Dateiservers ("" für den Server selbst) */
	String getServiceId();

	/**
	 * Setters on the returned builder overwrite earlier values, and the last from() call decides
	 * the source.
	 */
	DatabaseFileBuilder createDatabaseFileBuilder();

	/**
	 * Metadata built here is handed to DatabaseFileBuilder.withMetadata.
	 */
	MetadataBuilder createMetadataBuilder();

	/**
	 * fileId is the value returned by DatabaseFile.getId.
	 */
	DatabaseFile loadFile(int fileId) throws DatabaseFileException;

	/**
	 * Markiert die Datei zum automatischen Löschen bei der nächsten Bereinigung
	 *
	 * @param connection offene Verbindung, in deren Transaktion markiert wird, oder
	 *                   <code>null</code> für eine eigene Verbindung
	 */
	void markForAutoDelete(Connection connection, int fileId) throws DatabaseFileException;

	/** @return eine über alle Services eindeutige Vorgangsnummer */
	int getNextGlobalUniqueProcessId() throws DatabaseFileException;

	/** @return Anzahl Tage, die Trace-Dateien aufbewahrt werden */
	int getTracefilesKeepDays();
}
