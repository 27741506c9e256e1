/*
 * Deletes regular files in the DMS temporary directory whose last modification lies more than
 * seven days before now. Files.list reads only the top level, so subdirectories and their content
 * stay.
 */
package de.pridanex.core.dms;

import de.pridanex.core.ServerContext;
import de.pridanex.core.utils.cleanup.WeeklyCleanupListener;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wöchentliche Bereinigung des DMS: löscht Dateien im DMS-Temporärverzeichnis, die älter als eine
 * Woche sind.
 */
public class WeeklyCleanupTask implements WeeklyCleanupListener {

	private static final Logger LOG = LoggerFactory.getLogger(WeeklyCleanupTask.class);

	private final DMSEngine dmsEngine;

	public WeeklyCleanupTask(ServerContext serverContext, DMSEngine dmsEngine) {
		this.dmsEngine = dmsEngine;
	}

	@Override
	public void cleanupWeekly() {
		Path tmpPath = dmsEngine.getTmpPath();
		FileTime limit = FileTime.from(Instant.now().minus(7, ChronoUnit.DAYS));
		try (Stream<Path> files = Files.list(tmpPath)) {
			files.filter(Files::isRegularFile).forEach(file -> {
				try {
					// A file modified exactly at the limit is kept. A file that cannot be read or
					// deleted is only logged, and the loop goes on with the next file.
					if (Files.getLastModifiedTime(file).compareTo(limit) < 0) {
						Files.delete(file);
					}
				} catch (IOException e) {
					LOG.warn("Datei " + file + " konnte nicht gel\u00f6scht werden: " + e.getLocalizedMessage());
				}
			});
		} catch (IOException e) {
			// If the directory cannot be listed, the run ends here with an error log.
			LOG.error("Fehler bei der Bereinigung des DMS-Temporärverzeichnisses " + tmpPath, e);
		}
	}
}
