/*
 * Tests DefaultSequencer against a new database for each test. The database is reached through a
 * dynamic-proxy Database that hands out connections, then commits or rolls back and closes
 * whatever the sequencer passes back.
 */
package de.bravania.shared.db.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.bravania.shared.db.Database;
import de.pridanex.core.db.TestDatabase;

/**
 * Läuft gegen eine neue Datenbank je Test ({@link TestDatabase}) auf 127.0.0.1:5432
 */
class DefaultSequencerTest {

	private TestDatabase testDatabase;

	@BeforeEach
	void createDatabase() throws Exception {
		testDatabase = new TestDatabase();
	}

	@AfterEach
	void dropDatabase() throws Exception {
		testDatabase.drop();
	}

	/** Database, die nur Verbindungen liefert und sie abschließt, wie es die Engine tut */
	private Database database() {
		// Any Database method other than these three throws UnsupportedOperationException, so a
		// sequencer call to another method fails the test.
		return (Database) Proxy.newProxyInstance(Database.class.getClassLoader(), new Class<?>[] { Database.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getConnection":
				return testDatabase.connect();
			case "commitAndCloseResources":
			case "rollbackAndCloseResources":
				// args[0] is the varargs array of resources. Connections are committed or rolled
				// back before every AutoCloseable in it is closed.
				for (Object o : (Object[]) args[0]) {
					if (o instanceof Connection c2) {
						if (method.getName().startsWith("commit"))
							c2.commit();
						else
							c2.rollback();
					}
					if (o instanceof AutoCloseable a)
						a.close();
				}
				return null;
			default:
				throw new UnsupportedOperationException(method.getName());
			}
		});
	}

	@Test
	void countsUpFromTheStartValuePerName() {
		Database db = database();
		String name = "test-" + UUID.randomUUID();

		// The second sequencer continues at 6, so the counter is kept in the database for each
		// name, not in the instance. A new name without a start value begins at 1.
		assertEquals(5, new DefaultSequencer(db, name, 5).nextSequence());
		assertEquals(6, new DefaultSequencer(db, name, 5).nextSequence());
		assertEquals(1, new DefaultSequencer(db, name + "-b").nextSequence());
	}

	@Test
	void databaseFailureIsReported() throws Exception {
		Database db = database();
		// With the database dropped, getConnection fails, and nextSequence must report that as
		// IllegalStateException.
		testDatabase.drop();

		assertThrows(IllegalStateException.class, () -> new DefaultSequencer(db, "x").nextSequence());
	}
}
