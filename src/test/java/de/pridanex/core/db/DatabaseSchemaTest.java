/*
 * Runs against a fresh PostgreSQL database, created once for the class by TestDatabase and dropped
 * after all tests. The file server and MessageDAO are both built on the one engine, so every query
 * in the tests reaches that database. The tests check three things: the stored schema version, a
 * file's round trip with metadata and its removal by the daily cleanup, and paged reading of the
 * message log.
 */
package de.pridanex.core.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.core.ServerContext;
import de.pridanex.core.db.entity.MessageDAO;
import de.pridanex.core.db.file.MyDatabaseFileContext;
import de.lanvotix.globals.Interface;
import de.bravania.shared.db.file.DatabaseFile;
import de.bravania.shared.db.file.DatabaseFileException;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.db.file.metadata.Metadata;
import de.bravania.shared.dto.message.MessageDto;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Legt das Schema (res/sql/tables/setup.sql) in einer neuen PostgreSQL-Datenbank an und prüft Dateiserver und
 * Nachrichten darauf. Die Verbindungen der Engine gehen an diese Datenbank.
 */
class DatabaseSchemaTest {

	private static TestDatabase database;

	private static DefaultDatabaseEngine engine;

	@BeforeAll
	static void createSchema() throws Exception {
		database = new TestDatabase();
		// Only getConnection is overridden. Each call opens a new connection to the test database
		// with auto-commit off, as TestDatabase.connect sets it.
		engine = new DefaultDatabaseEngine(ServerContext.getSingleInstance()) {
			@Override
			public Connection getConnection() throws SQLException {
				return database.connect();
			}
		};
	}

	@AfterAll
	static void dropDatabase() throws Exception {
		// Drops the database created in createSchema, so each class run leaves no database behind.
		database.drop();
	}

	@Test
	void schemaHatDieVersionDerEngine() throws Exception {
		try (Connection c = engine.getConnection(); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT property_value FROM server_property WHERE property_key = 'db_version' AND plugin = ''")) {
			assertTrue(rs.next());
			assertEquals(DefaultDatabaseEngine.DatabaseVersion, rs.getInt(1));
		}
	}

	@Test
	void dateiMitMetadatenWirdGespeichertUndGeladen() throws Exception {
		final DatabaseFileServer fileServer = new MyDatabaseFileContext(null, engine).getFileServer("M012");
		// The process id is drawn from the file server first, so the metadata check below can
		// compare it exactly.
		final int processId = fileServer.getNextGlobalUniqueProcessId();
		// build() stores the content "a;b" with its name, company 1, media type and trace
		// metadata. loadFile then reads all of it back by the generated id.
		final DatabaseFile file = fileServer.createDatabaseFileBuilder().from(new ByteArrayInputStream("a;b".getBytes(StandardCharsets.UTF_8)))
				.setName("wps.csv").setCompanyCode(1).setMediaType("text/csv").withMetadata(fileServer.createMetadataBuilder()
						.setDirection(Metadata.Direction.Local).setInterface(Interface.ID0449).setProcessId(processId).isTraceFile().addTag("hrf").build())
				.build();

		final DatabaseFile loaded = fileServer.loadFile(file.getId());
		assertEquals("wps.csv", loaded.getName());
		assertEquals(Metadata.FileType.TRACE, loaded.getMetadata().getFileType());
		assertEquals(Interface.ID0449, loaded.getMetadata().getInterface());
		assertEquals(List.of("hrf"), loaded.getMetadata().getTags());
		assertEquals(processId, loaded.getMetadata().getProcessId());
		assertArrayEquals("a;b".getBytes(StandardCharsets.UTF_8), loaded.getInputStream().readAllBytes());

		// Zum Löschen markiert: die tägliche Bereinigung entfernt den Inhalt
		fileServer.markForAutoDelete(null, file.getId());
		// After markForAutoDelete, the daily cleanup must remove the content, so either loading
		// the file or opening its stream throws DatabaseFileException.
		engine.cleanupDaily();
		assertThrows(DatabaseFileException.class, () -> fileServer.loadFile(file.getId()).getInputStream());
		// Integer.MAX_VALUE serves as an id that no file has. A builder given only a name and no
		// content fails on build.
		assertThrows(DatabaseFileException.class, () -> fileServer.loadFile(Integer.MAX_VALUE));
		assertThrows(DatabaseFileException.class, () -> fileServer.createDatabaseFileBuilder().setName("leer").build());
	}

	@Test
	void nachrichtenprotokollWirdSeitenweiseGelesen() throws Exception {
		final MessageDAO dao = new MessageDAO(engine);
		// The three messages go in under this owner in order, so Nachricht 3 is the newest.
		final int owner = 4711;
		for (int i = 1; i <= 3; i++) {
			final MessageDto message = new MessageDto();
			message.setSender(1);
			message.setOwner(owner);
			message.setMessage("Nachricht " + i);
			message.setSendTime(new Date());
			dao.insert(message);
		}

		// A page size of 2 with start 0 returns the newest first: Nachricht 3, then 2. Passing the
		// id of the last item on that page (Nachricht 2) continues below it and gives only
		// Nachricht 1.
		final List<MessageDto> first = dao.getMessageLogByMitarbeiterId(owner, 2, 0);
		assertEquals(List.of("Nachricht 3", "Nachricht 2"), first.stream().map(MessageDto::getMessage).toList());
		final List<MessageDto> next = dao.getMessageLogByMitarbeiterId(owner, 2, first.get(1).getId());
		assertEquals(List.of("Nachricht 1"), next.stream().map(MessageDto::getMessage).toList());
		// The range from the epoch to one minute ahead covers all three send times, which were
		// taken just before.
		assertEquals(3, dao.getMessageHistoryByMitarbeiterIdsBetweenDates(owner, 1, new Date(0), new Date(System.currentTimeMillis() + 60000)).size());
	}
}
