/*
 * Static job that dumps the server database with pg_dump in custom format (-Fc) into db/backup
 * under the repository path. The file is named after the database plus the date as eight digits
 * (year, month, day). pg_dump's stderr is merged into stdout, and a non-zero exit code or an I/O
 * error is raised as JobExecutionException together with that output.
 */
package de.pridanex.core.db;

import de.pridanex.api.cron.StaticJob;
import de.pridanex.api.cron.StaticJobExecutionContext;
import de.pridanex.core.ServerContext;
import de.pridanex.core.utils.Utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wöchentliche Sicherung der Datenbank des Servers mit pg_dump in das Verzeichnis db/backup des Repositorys
 */
public class DatabaseBackupJob implements StaticJob {

	private static final Logger LOG = LoggerFactory.getLogger(DatabaseBackupJob.class);

	@Override
	public void execute(final StaticJobExecutionContext context) throws JobExecutionException {
		final ServerContext serverContext = ServerContext.getSingleInstance();
		final DatabaseEngine engine = serverContext.getDatabaseEngine();
		final DatabaseConfiguration config = engine.getDatabaseConfiguration();
		// Without a managed database the bare program name is used and resolved through the PATH.
		// With one, the binary next to the managed postgres command is used instead.
		String pgDump = Utils.isWindowsOS() ? "pg_dump.exe" : "pg_dump";
		if (engine.getManagedDatabase() != null)
			pgDump = engine.getManagedDatabase().getPostgresCommand().resolveSibling(pgDump).toString();
		try {
			final Path backupDir = Files.createDirectories(serverContext.getRepositoryPath().resolve("db").resolve("backup"));
			final Path target = backupDir.resolve(config.getDatabase() + "-" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + ".backup");
			LOG.info("Sichere die Datenbank nach {}", target);
			final ProcessBuilder pb = new ProcessBuilder(pgDump, "-Fc", "-h", config.getHost(), "-p", config.getPort(), "-U", config.getUser(), "-f",
					target.toString(), config.getDatabase()).redirectErrorStream(true);
			// The password is passed through the environment, and a null password becomes an empty
			// string.
			pb.environment().put("PGPASSWORD", config.getPass() == null ? "" : config.getPass());
			final Process process = pb.start();
			// Reading all output before waitFor keeps the process from blocking on a full pipe.
			// The output is decoded with the platform charset.
			final String output = new String(process.getInputStream().readAllBytes());
			if (process.waitFor() != 0)
				throw new JobExecutionException("Sicherung der Datenbank fehlgeschlagen: " + output);
		} catch (final IOException e) {
			throw new JobExecutionException("Sicherung der Datenbank fehlgeschlagen", e);
		} catch (final InterruptedException e) {
			// Restores the interrupt flag before reporting the interruption as a job failure.
			Thread.currentThread().interrupt();
			throw new JobExecutionException(e);
		}
	}
}
