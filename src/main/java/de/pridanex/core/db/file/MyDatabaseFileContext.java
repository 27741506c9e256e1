/*
 * Stores files in the database, separately per service. getFileServer keeps one FileServer per
 * service name. Its builder writes the content to file_data, a header row to file_header and
 * optional metadata with tags, then reloads the saved file. Loaded files are StoredFile objects
 * that keep only the data id and fetch the bytes on each read. Every operation opens its own
 * connection from the engine, except markForAutoDelete, which can join a connection the caller
 * passes in.
 */
package de.pridanex.core.db.file;

import de.pridanex.core.ServerContext;
import de.pridanex.core.db.DatabaseEngine;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;
import de.bravania.shared.db.file.DatabaseFile;
import de.bravania.shared.db.file.DatabaseFileBuilder;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.db.file.metadata.Metadata;
import de.bravania.shared.db.file.metadata.MetadataBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Dateiserver in der Datenbank (Tabellen file_header, file_data, file_metadata und die Tags); je Service ein eigener
 * {@link DatabaseFileServer}
 */
public class MyDatabaseFileContext {

	/** Aufbewahrung der Trace-Dateien in Tagen */
	private static final int TRACEFILES_KEEP_DAYS = 90;

	private final DatabaseEngine engine;

	/**
	 * A concurrent map, so computeIfAbsent creates at most one file server per service even under
	 * parallel calls.
	 */
	private final Map<String, DatabaseFileServer> fileServers = new ConcurrentHashMap<>();

	public MyDatabaseFileContext(final ServerContext serverContext, final DatabaseEngine engine) {
		this.engine = engine;
	}

	public DatabaseFileServer getFileServer(final String serviceName) {
		// A null service name is stored under the empty-string key, so it shares a server with a
		// service of that name.
		return fileServers.computeIfAbsent(serviceName == null ? "" : serviceName, FileServer::new);
	}

	/**
	 * An inner, non-static class, so each server reads and writes through the enclosing engine.
	 */
	private class FileServer implements DatabaseFileServer {

		private final String serviceId;

		FileServer(final String serviceId) {
			this.serviceId = serviceId;
		}

		@Override
		public String getServiceId() {
			return serviceId;
		}

		@Override
		public DatabaseFileBuilder createDatabaseFileBuilder() {
			return new DatabaseFileBuilder() {
				@Override
				public DatabaseFile build() throws DatabaseFileException {
					// A path takes precedence over a stream when both are set.
					if (sourcePath == null && sourceStream == null)
						throw new DatabaseFileException("Keine Quelle für die Datei angegeben");
					final byte[] data;
					// The whole content is read into memory. The try closes the source, including
					// a stream the caller supplied.
					try (InputStream in = sourcePath != null ? Files.newInputStream(sourcePath) : sourceStream) {
						data = in.readAllBytes();
					} catch (final IOException e) {
						throw new DatabaseFileException("Die Quelle der Datei konnte nicht gelesen werden", e);
					}
					try (Connection c = engine.getConnection()) {
						final int dataId;
						try (PreparedStatement ps = c.prepareStatement("INSERT INTO file_data (data) VALUES (?) RETURNING id")) {
							ps.setBytes(1, data);
							// The content row is inserted first because the header references its
							// id.
							dataId = singleInt(ps);
						}
						final int fileId;
						try (PreparedStatement ps = c.prepareStatement("INSERT INTO file_header (service_id, name, media_type, company_code, create_by, size, "
								+ "file_creation_time, create_time, auto_delete_time, create_file_data_id) VALUES (?,?,?,?,?,?,?,NOW(),?,?) RETURNING id")) {
							ps.setString(1, serviceId);
							ps.setString(2, name);
							ps.setString(3, mediaType);
							ps.setObject(4, companyCode, Types.INTEGER);
							ps.setObject(5, createBy, Types.INTEGER);
							// A negative size falls back to the byte count. For example, size -1
							// with 2048 bytes read stores 2048.
							ps.setLong(6, size >= 0 ? size : data.length);
							ps.setTimestamp(7, fileCreationTime == null ? null : new Timestamp(fileCreationTime.getTime()));
							// The auto-delete time is the current time plus the requested
							// duration. Null leaves the file without one.
							ps.setTimestamp(8, autoDeleteIn == null ? null : new Timestamp(System.currentTimeMillis() + autoDeleteIn.toMillis()));
							ps.setInt(9, dataId);
							fileId = singleInt(ps);
						}
						if (metadata != null)
							insertMetadata(c, fileId, metadata);
						c.commit();
						// Reloading after the commit returns the file as read back through a new
						// connection, metadata included.
						return loadFile(fileId);
					} catch (final SQLException e) {
						throw new DatabaseFileException("Die Datei konnte nicht gespeichert werden", e);
					}
				}
			};
		}

		private void insertMetadata(final Connection c, final int fileId, final Metadata metadata) throws SQLException {
			final int metadataId;
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO file_metadata (file_header_id, direction, file_type, error_file, process_id, "
					+ "description, brand, interface, reference) VALUES (?,?,?,?,?,?,?,?,?) RETURNING id")) {
				ps.setInt(1, fileId);
				ps.setString(2, metadata.getDirection() == null ? null : metadata.getDirection().name());
				// The file type must be set. Direction, brand and interface may be null and are
				// then stored as NULL.
				ps.setString(3, metadata.getFileType().name());
				ps.setBoolean(4, metadata.isErrorFile());
				ps.setObject(5, metadata.getProcessId(), Types.INTEGER);
				ps.setString(6, metadata.getDescription());
				ps.setString(7, metadata.getBrand() == null ? null : metadata.getBrand().name());
				ps.setString(8, metadata.getInterface() == null ? null : metadata.getInterface().name());
				ps.setString(9, metadata.getReference());
				metadataId = singleInt(ps);
			}
			for (final String tag : metadata.getTags()) {
				final int tagId;
				try (PreparedStatement ps = c.prepareStatement(
						"INSERT INTO file_metadata_tag (tag) VALUES (?) ON CONFLICT (tag) DO UPDATE SET tag = EXCLUDED.tag RETURNING id")) {
					ps.setString(1, tag);
					tagId = singleInt(ps);
				}
				// Links the tag to this metadata row in the join table.
				try (PreparedStatement ps = c.prepareStatement("INSERT INTO file_metadata_tag_file_metadata (file_metadata_tag_id, file_metadata_id) VALUES (?,?)")) {
					ps.setInt(1, tagId);
					ps.setInt(2, metadataId);
					ps.executeUpdate();
				}
			}
		}

		@Override
		public MetadataBuilder createMetadataBuilder() {
			return new MetadataBuilder();
		}

		@Override
		public DatabaseFile loadFile(final int fileId) throws DatabaseFileException {
			// The LEFT JOIN keeps files without metadata, in which case m.id is NULL and no
			// metadata is built. Only the first joined row is read.
			try (Connection c = engine.getConnection();
					PreparedStatement ps = c.prepareStatement("SELECT h.name, h.media_type, h.create_file_data_id, m.id, m.direction, m.file_type, m.error_file, "
							+ "m.process_id, m.description, m.brand, m.interface, m.reference FROM file_header h LEFT JOIN file_metadata m ON m.file_header_id = h.id "
							+ "WHERE h.id = ?")) {
				ps.setInt(1, fileId);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next())
						throw new DatabaseFileException("Die Datei " + fileId + " existiert nicht");
					// Metadata is loaded while the ResultSet is still open, because loadMetadata
					// reads its columns.
					final Metadata metadata = rs.getObject(4) == null ? null : loadMetadata(c, rs);
					return new StoredFile(fileId, rs.getString(1), rs.getString(2), rs.getInt(3), metadata);
				}
			} catch (final SQLException e) {
				throw new DatabaseFileException("Die Datei " + fileId + " konnte nicht geladen werden", e);
			}
		}

		private Metadata loadMetadata(final Connection c, final ResultSet rs) throws SQLException {
			// Reads columns by position from loadFile's query: 4 id, 5 direction, 6 file type, 7
			// error flag, 8 process id, 9 description, 10 brand, 11 interface, 12 reference.
			final MetadataBuilder builder = new MetadataBuilder().setErrorFile(rs.getBoolean(7)).withDescription(rs.getString(9)).setReference(rs.getString(12));
			// Enums are stored with name() and restored with valueOf, so renaming a constant makes
			// old rows fail to load.
			if (rs.getString(5) != null)
				builder.setDirection(Metadata.Direction.valueOf(rs.getString(5)));
			// Only TRACE and ARCHIVE are set explicitly. Any other stored type leaves the
			// builder's default.
			if (Metadata.FileType.TRACE.name().equals(rs.getString(6)))
				builder.isTraceFile();
			else if (Metadata.FileType.ARCHIVE.name().equals(rs.getString(6)))
				builder.isArchiveFile();
			// getObject is used to test for NULL, because getInt would return 0.
			if (rs.getObject(8) != null)
				builder.setProcessId(rs.getInt(8));
			if (rs.getString(10) != null)
				builder.setBrand(Brand.valueOf(rs.getString(10)));
			if (rs.getString(11) != null)
				builder.setInterface(Interface.valueOf(rs.getString(11)));
			try (PreparedStatement ps = c.prepareStatement("SELECT t.tag FROM file_metadata_tag t JOIN file_metadata_tag_file_metadata tm "
					+ "ON tm.file_metadata_tag_id = t.id WHERE tm.file_metadata_id = ? ORDER BY t.tag")) {
				// Tags are read sorted, so their order does not depend on insertion order.
				ps.setInt(1, rs.getInt(4));
				try (ResultSet tags = ps.executeQuery()) {
					while (tags.next())
						builder.addTag(tags.getString(1));
				}
			}
			return builder.build();
		}

		@Override
		public void markForAutoDelete(final Connection connection, final int fileId) throws DatabaseFileException {
			// An own connection is opened only when none is passed. Try-with-resources skips a
			// null resource, and a caller's connection is neither committed nor closed here.
			try (Connection own = connection == null ? engine.getConnection() : null) {
				final Connection c = connection == null ? own : connection;
				// NOW() makes the file due for deletion at once.
				try (PreparedStatement ps = c.prepareStatement("UPDATE file_header SET auto_delete_time = NOW() WHERE id = ?")) {
					ps.setInt(1, fileId);
					ps.executeUpdate();
				}
				if (own != null)
					own.commit();
			} catch (final SQLException e) {
				throw new DatabaseFileException("Die Datei " + fileId + " konnte nicht zum Löschen markiert werden", e);
			}
		}

		@Override
		public int getNextGlobalUniqueProcessId() throws DatabaseFileException {
			// nextval draws from one database sequence, so numbers are unique across services and
			// need no commit.
			try (Connection c = engine.getConnection(); PreparedStatement ps = c.prepareStatement("SELECT nextval('file_process_id_seq')")) {
				return singleInt(ps);
			} catch (final SQLException e) {
				throw new DatabaseFileException("Es konnte keine Vorgangsnummer vergeben werden", e);
			}
		}

		@Override
		public int getTracefilesKeepDays() {
			return TRACEFILES_KEEP_DAYS;
		}
	}

	/** Eine gespeicherte Datei; der Inhalt wird erst beim Zugriff gelesen */
	private class StoredFile implements DatabaseFile {

		private final int id;
		private final String name;
		private final String mediaType;
		private final int dataId;
		private final Metadata metadata;

		StoredFile(final int id, final String name, final String mediaType, final int dataId, final Metadata metadata) {
			this.id = id;
			this.name = name;
			this.mediaType = mediaType;
			this.dataId = dataId;
			this.metadata = metadata;
		}

		@Override
		public int getId() {
			return id;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public String getMediaType() {
			return mediaType;
		}

		@Override
		public Metadata getMetadata() {
			return metadata;
		}

		@Override
		public InputStream getInputStream() throws DatabaseFileException {
			// Every call queries again and returns the whole content as an in-memory stream. A
			// missing file_data row means the content is gone.
			try (Connection c = engine.getConnection(); PreparedStatement ps = c.prepareStatement("SELECT data FROM file_data WHERE id = ?")) {
				ps.setInt(1, dataId);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next())
						throw new DatabaseFileException("Der Inhalt der Datei " + id + " wurde bereits gelöscht");
					return new ByteArrayInputStream(rs.getBytes(1));
				}
			} catch (final SQLException e) {
				throw new DatabaseFileException("Der Inhalt der Datei " + id + " konnte nicht gelesen werden", e);
			}
		}

		@Override
		public void downloadToFile(final Path target) throws IOException, DatabaseFileException {
			try (InputStream in = getInputStream()) {
				// An existing target file is overwritten.
				Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * Reads column 1 of the first row. Used for RETURNING id and nextval results.
	 */
	private static int singleInt(final PreparedStatement ps) throws SQLException {
		try (ResultSet rs = ps.executeQuery()) {
			rs.next();
			return rs.getInt(1);
		}
	}
}
