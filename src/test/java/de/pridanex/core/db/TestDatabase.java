package de.pridanex.core.db;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

/**
 * Eine neue Datenbank auf dem PostgreSQL dieses Rechners (127.0.0.1:5432) mit dem Schema des Servers aus
 * res/sql/tables/setup.sql, wie die Datenbank-Engine es beim ersten Start anlegt.
 */
public final class TestDatabase {

	private static final String SERVER = "jdbc:postgresql://127.0.0.1:5432/";

	/**
	 * The random suffix gives every instance its own database, so runs never share tables. Hyphens
	 * are removed because the name is used unquoted in CREATE DATABASE.
	 */
	private final String name = "pridanex_test_" + UUID.randomUUID().toString().replace("-", "");

	public TestDatabase() throws Exception {
		try (Connection c = DriverManager.getConnection(SERVER + "postgres", "postgres", ""); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE DATABASE " + name);
		}
		String sql = new String(TestDatabase.class.getResourceAsStream("/res/sql/tables/setup.sql").readAllBytes(), StandardCharsets.UTF_8);
		// Every public field of DatabaseConstants must carry DatabaseReferenceField and hold a
		// String. Each "{tbl:name}" in setup.sql is replaced by that field's value.
		for (final var field : DatabaseConstants.class.getFields())
			sql = sql.replace("{tbl:" + field.getAnnotation(DatabaseReferenceField.class).name() + "}", (String) field.get(null));
		// The whole script runs as one statement. The connection has auto-commit off, so the
		// schema exists only after the commit.
		try (Connection c = connect(); Statement s = c.createStatement()) {
			s.executeUpdate(sql);
			c.commit();
		}
	}

	/** Eine Verbindung ohne Auto-Commit, wie die Engine sie ausgibt */
	public Connection connect() throws SQLException {
		final Connection c = DriverManager.getConnection(SERVER + name, "postgres", "");
		c.setAutoCommit(false);
		return c;
	}

	public void drop() throws SQLException {
		try (Connection c = DriverManager.getConnection(SERVER + "postgres", "postgres", ""); Statement s = c.createStatement()) {
			// WITH (FORCE) ends sessions still connected to the database, so the drop does not
			// fail on connections left open by the engine under test.
			s.executeUpdate("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)");
		}
	}
}
