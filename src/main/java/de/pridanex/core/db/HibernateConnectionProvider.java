package de.pridanex.core.db;

import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;

/**
 * Stellt Hibernate die Verbindungen aus dem Connection-Pool der {@link DatabaseEngine} zur Verfügung. Hibernate erzeugt
 * die Instanz selbst, daher wird die Engine statisch gesetzt.
 */
public class HibernateConnectionProvider implements ConnectionProvider {

	private static final long serialVersionUID = 1L;

	/**
	 * This is static because Hibernate creates the provider itself. setDatabaseServerEngine must
	 * run before Hibernate asks for the first connection, otherwise getConnection dereferences
	 * null.
	 */
	private static DatabaseEngine databaseEngine;

	public static void setDatabaseServerEngine(final DatabaseEngine engine) {
		databaseEngine = engine;
	}

	@Override
	public Connection getConnection() throws SQLException {
		return databaseEngine.getConnection();
	}

	@Override
	public void closeConnection(final Connection connection) throws SQLException {
		connection.close();
	}

	@Override
	public boolean supportsAggressiveRelease() {
		// With false, Hibernate keeps a connection until the end of the transaction and does not
		// release it after each statement.
		return false;
	}

	@Override
	public boolean isUnwrappableAs(final Class<?> unwrapType) {
		return false;
	}

	@Override
	public <T> T unwrap(final Class<T> unwrapType) {
		// Matches isUnwrappableAs returning false: there is nothing to unwrap.
		return null;
	}
}
