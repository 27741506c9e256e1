/*
 * Hibernate connection provider for test programs that opens a new connection for each request and
 * closes it on release, so nothing is pooled.
 */
package _test.cobol.acudataproxy;

import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;

/**
 * Verbindungen der Testprogramme für Hibernate: jede Anfrage erhält eine neue Verbindung zur Testdatenbank
 */
public class HibernateConnectionProvider implements ConnectionProvider {

	/**
	 * Needed because the provider interface is Serializable.
	 */
	private static final long serialVersionUID = 1L;

	@Override
	public Connection getConnection() throws SQLException {
		// Connections come from Utils with auto-commit off, so commits are left to Hibernate's
		// transactions.
		return _test.Utils.createConnection();
	}

	@Override
	public void closeConnection(final Connection connection) throws SQLException {
		connection.close();
	}

	@Override
	public boolean supportsAggressiveRelease() {
		return false;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public boolean isUnwrappableAs(final Class unwrapType) {
		return false;
	}

	/**
	 * Returns null for every type, consistent with isUnwrappableAs always returning false.
	 */
	@Override
	public <T> T unwrap(final Class<T> unwrapType) {
		return null;
	}
}
