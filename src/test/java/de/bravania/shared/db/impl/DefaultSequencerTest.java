package de.bravania.shared.db.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import de.bravania.shared.db.Database;

/**
 * Läuft gegen die PostgreSQL-Datenbank "test" auf 127.0.0.1:5432
 */
class DefaultSequencerTest {

	/** Database, die nur Verbindungen liefert und sie abschließt, wie es die Engine tut */
	private static Database database(String url) {
		return (Database) Proxy.newProxyInstance(Database.class.getClassLoader(), new Class<?>[] { Database.class }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getConnection":
				Connection c = DriverManager.getConnection(url, "postgres", "");
				c.setAutoCommit(false);
				return c;
			case "commitAndCloseResources":
			case "rollbackAndCloseResources":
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
		Database db = database("jdbc:postgresql://127.0.0.1:5432/test");
		String name = "test-" + UUID.randomUUID();

		assertEquals(5, new DefaultSequencer(db, name, 5).nextSequence());
		assertEquals(6, new DefaultSequencer(db, name, 5).nextSequence());
		assertEquals(1, new DefaultSequencer(db, name + "-b").nextSequence());
	}

	@Test
	void databaseFailureIsReported() {
		Database db = database("jdbc:postgresql://127.0.0.1:5432/gibt_es_nicht_" + System.nanoTime());

		assertThrows(IllegalStateException.class, () -> new DefaultSequencer(db, "x").nextSequence());
	}
}
