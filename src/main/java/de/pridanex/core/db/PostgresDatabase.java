package de.pridanex.core.db;

import de.pridanex.api.db.DatabaseDialect;
import de.pridanex.core.utils.Utils;
import de.lanvotix.globals.Version;
import de.bravania.shared.db.DatabaseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vom Server verwaltete PostgreSQL-Installation (Binaries einer Version) mit ihrem Datenbank-Cluster
 */
public class PostgresDatabase {

	private static final Logger LOG = LoggerFactory.getLogger(PostgresDatabase.class);

	/** Superuser der verwalteten Cluster */
	private static final String SUPERUSER = "postgres";

	private final Version version;

	private final Path binariesPath;

	private Path clusterPath;

	private int confPort = 5432;

	private int confMaxConnections = 100;

	/**
	 * Never null, because the setter maps null to an empty array.
	 */
	private String[] additionalAllowedNetworks = new String[0];

	/**
	 * @param version      Version der Binaries
	 * @param binariesPath Installationsverzeichnis (mit dem Unterordner bin)
	 * @throws DatabaseException wenn dort keine PostgreSQL-Binaries liegen
	 */
	public PostgresDatabase(final Version version, final Path binariesPath) throws DatabaseException {
		this.version = version;
		this.binariesPath = binariesPath;
		// Fails in the constructor if bin/postgres is missing. Only this one binary is checked;
		// initdb, pg_ctl and pg_upgrade are not.
		if (!Files.isRegularFile(getPostgresCommand()))
			throw new DatabaseException("Keine PostgreSQL-Binaries in " + binariesPath);
	}

	public Version getVersion() {
		return version;
	}

	public Path getClusterPath() {
		return clusterPath;
	}

	public void setClusterPath(final Path clusterPath) {
		this.clusterPath = clusterPath;
	}

	public void setConfPort(final int confPort) {
		this.confPort = confPort;
	}

	public void setConfMaxConnections(final int confMaxConnections) {
		this.confMaxConnections = confMaxConnections;
	}

	public void setAdditionalAllowedNetworks(final String[] additionalAllowedNetworks) {
		this.additionalAllowedNetworks = additionalAllowedNetworks == null ? new String[0] : additionalAllowedNetworks;
	}

	/** @return Pfad des Datenbankservers (postgres) */
	public Path getPostgresCommand() {
		return command("postgres");
	}

	private Path command(final String name) {
		// For example, "pg_ctl" resolves to <binariesPath>/bin/pg_ctl.exe on Windows and to
		// <binariesPath>/bin/pg_ctl elsewhere.
		return binariesPath.resolve("bin").resolve(Utils.isWindowsOS() ? name + ".exe" : name);
	}

	/**
	 * Legt einen neuen, leeren Cluster an und verwendet ihn
	 *
	 * @param path Verzeichnis des Clusters
	 * @throws DatabaseException Fehler bei initdb
	 */
	public void createNewCluster(final Path path) throws DatabaseException {
		// The superuser needs no password (trust), and the encoding is UTF8 with locale C. The
		// cluster path is set only after initdb succeeds, since run throws on a non-zero exit.
		run(command("initdb").toString(), "-D", path.toString(), "-U", SUPERUSER, "-A", "trust", "-E", "UTF8", "--locale=C");
		clusterPath = path;
	}

	/**
	 * Schreibt Port, Verbindungsanzahl und erlaubte Netzwerke in den Cluster und startet die Instanz
	 *
	 * @throws DatabaseException Fehler beim Start
	 */
	public void startInstance() throws DatabaseException {
		try {
			// The local socket and loopback are always allowed without a password. pg_hba.conf is
			// rewritten on every start, so edits made by hand do not survive a restart.
			final List<String> hba = new ArrayList<>(List.of("local all all trust", "host all all 127.0.0.1/32 trust", "host all all ::1/128 trust"));
			for (final String network : additionalAllowedNetworks)
				if (!network.isBlank())
					hba.add("host all all " + network.trim() + " trust");
			Files.write(clusterPath.resolve("pg_hba.conf"), hba, StandardCharsets.UTF_8);
			// Overwritten on every start. Any additional network entry, even a blank one, switches
			// listening to '*'. Example: port 5433, 50 connections and no networks gives "port =
			// 5433", "max_connections = 50", "listen_addresses = 'localhost'".
			Files.writeString(clusterPath.resolve("postgresql.auto.conf"), String.format("port = %d%nmax_connections = %d%nlisten_addresses = '%s'%n", confPort,
					confMaxConnections, additionalAllowedNetworks.length > 0 ? "*" : "localhost"), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
					StandardOpenOption.TRUNCATE_EXISTING);
		} catch (final IOException e) {
			throw new DatabaseException("Konfiguration des Clusters konnte nicht geschrieben werden", e);
		}
		// -w waits until the server accepts connections, so callers can connect right after this
		// returns. The server log goes into the cluster directory.
		run(command("pg_ctl").toString(), "start", "-w", "-D", clusterPath.toString(), "-l", clusterPath.resolve("postgresql.log").toString());
	}

	/**
	 * Beendet die Instanz
	 *
	 * @throws DatabaseException Fehler beim Beenden
	 */
	public void stopInstance() throws DatabaseException {
		// Fast mode rolls back open transactions and disconnects clients instead of waiting for
		// them.
		run(command("pg_ctl").toString(), "stop", "-w", "-m", "fast", "-D", clusterPath.toString());
	}

	/**
	 * Migriert den Cluster einer älteren Installation mit pg_upgrade in einen neuen Cluster dieser Installation
	 *
	 * @param oldDatabase     bisherige Installation mit ihrem Cluster
	 * @param newClusterPath  Verzeichnis des neuen Clusters
	 * @param deleteOldCluster den alten Cluster nach erfolgreicher Migration löschen
	 * @throws DatabaseException Fehler bei der Migration
	 */
	public void migrateFrom(final PostgresDatabase oldDatabase, final Path newClusterPath, final boolean deleteOldCluster) throws DatabaseException {
		// pg_upgrade needs a fresh, empty target cluster made by the new binaries, so it is
		// created first.
		createNewCluster(newClusterPath);
		run(command("pg_upgrade").toString(), "-U", SUPERUSER, "-b", oldDatabase.binariesPath.resolve("bin").toString(), "-B",
				binariesPath.resolve("bin").toString(), "-d", oldDatabase.getClusterPath().toString(), "-D", newClusterPath.toString());
		if (deleteOldCluster)
			try {
				// Reached only after pg_upgrade exits with 0. A failed delete is only logged, and
				// the migration still counts as done.
				org.apache.commons.io.FileUtils.deleteDirectory(oldDatabase.getClusterPath().toFile());
			} catch (final IOException e) {
				LOG.warn("Der alte Cluster {} konnte nicht gelöscht werden", oldDatabase.getClusterPath(), e);
			}
	}

	/** @return Verbindungsangaben der laufenden Instanz */
	public DatabaseConfiguration getDatabaseConfiguration() {
		// The empty password relies on the trust entries written to pg_hba.conf. The database
		// "postgres" is the one initdb creates by default.
		final DatabaseConfiguration config = new DatabaseConfiguration(true);
		config.setHost("localhost");
		config.setPort(String.valueOf(confPort));
		config.setUser(SUPERUSER);
		config.setPass("");
		config.setDatabase("postgres");
		config.setDriverClass("org.postgresql.Driver");
		config.setDriverUrl("jdbc:postgresql");
		config.setDatabaseDialect(DatabaseDialect.POSTGRESQL);
		return config;
	}

	private void run(final String... command) throws DatabaseException {
		LOG.debug("Ausführen: {}", Arrays.toString(command));
		try {
			final Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			// The output is read to the end before waitFor so the child cannot block on a full
			// pipe; the merged output ends up in the exception text.
			final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (process.waitFor() != 0)
				throw new DatabaseException(String.format("%s endete mit Exit-Code %d: %s", command[0], process.exitValue(), output));
		} catch (final IOException e) {
			throw new DatabaseException("Fehler beim Ausführen von " + command[0], e);
		} catch (final InterruptedException e) {
			// Restores the interrupt flag before converting the exception.
			Thread.currentThread().interrupt();
			throw new DatabaseException("Unterbrochen: " + command[0], e);
		}
	}
}
