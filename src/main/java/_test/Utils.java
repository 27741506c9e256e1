package _test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Hilfsfunktionen der manuellen Testprogramme. Die Datenbank kommt aus den System-Properties
 * test.db.url, test.db.user und test.db.pass.
 */
public final class Utils {

	private Utils() {
	}

	/** @return neue Verbindung zur Testdatenbank (ohne Auto-Commit) */
	public static Connection createConnection() throws SQLException {
		// Each call opens a new connection, and the caller owns it and must close it.
		final Connection c = DriverManager.getConnection(System.getProperty("test.db.url", "jdbc:postgresql://127.0.0.1:5432/test"),
				System.getProperty("test.db.user", "postgres"), System.getProperty("test.db.pass", ""));
		// Auto-commit is off, so every change needs an explicit commit by the caller.
		c.setAutoCommit(false);
		return c;
	}
}
