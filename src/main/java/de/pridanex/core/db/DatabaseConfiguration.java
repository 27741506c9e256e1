/*
 * Mutable holder of database connection settings. Only the managed flag is fixed at construction,
 * and every other value is set through setters and may stay null. DatabaseBackupJob reads host,
 * port, user, pass and database to build the pg_dump call.
 */
package de.pridanex.core.db;

import de.pridanex.api.db.DatabaseDialect;

/**
 * Verbindungsangaben der Datenbank des Servers
 */
public class DatabaseConfiguration {

	/** Datenbank wird vom Server selbst verwaltet */
	private final boolean managed;
	private String host;
	/**
	 * Kept as a string and passed as-is, for example as pg_dump's -p argument.
	 */
	private String port;
	private String user;
	/**
	 * May be null. DatabaseBackupJob then sends an empty PGPASSWORD.
	 */
	private String pass;
	private String database;
	private String driverClass;
	private String driverUrl;
	private DatabaseDialect databaseDialect;

	public DatabaseConfiguration(final boolean managed) {
		this.managed = managed;
	}

	public String getHost() {
		return host;
	}

	public void setHost(final String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(final String port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(final String user) {
		this.user = user;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(final String pass) {
		this.pass = pass;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(final String database) {
		this.database = database;
	}

	public String getDriverClass() {
		return driverClass;
	}

	public void setDriverClass(final String driverClass) {
		this.driverClass = driverClass;
	}

	public String getDriverUrl() {
		return driverUrl;
	}

	public void setDriverUrl(final String driverUrl) {
		this.driverUrl = driverUrl;
	}

	public DatabaseDialect getDatabaseDialect() {
		return databaseDialect;
	}

	public void setDatabaseDialect(final DatabaseDialect databaseDialect) {
		this.databaseDialect = databaseDialect;
	}
}
