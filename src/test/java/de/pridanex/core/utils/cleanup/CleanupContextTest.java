/*
 * Runs one weekly cleanup on the shared ServerContext pointed at temporary directories and checks
 * by file ages what it deleted. file creates each file with a modification time the given number
 * of days back; CleanupContext runs the cleanup, and the WeeklyCleanupTask, registered as listener
 * beforehand, cleans the DMS temporary directory that a proxy DMS engine reports.
 */
package de.pridanex.core.utils.cleanup;

import static de.pridanex.core.dms.cobol.acucobol.ACUDMSEngineTest.setField;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.pridanex.core.ServerContext;
import de.pridanex.core.ServerProperties;
import de.pridanex.core.dms.DMSEngine;
import de.pridanex.core.dms.WeeklyCleanupTask;
import de.pridanex.core.statics.Environment;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Die wöchentliche Bereinigung außerhalb der Entwicklungsumgebung: Reste im Hauptverzeichnis, alte Sicherungen der
 * DMS-Updates und über die {@link WeeklyCleanupTask} der DMS-Engine alte Dateien im Temporärverzeichnis des DMS.
 */
class CleanupContextTest {

	@TempDir
	Path dir;

	private static Path file(Path path, int ageDays) throws Exception {
		Files.createDirectories(path.getParent());
		Files.writeString(path, "x");
		// Backdates the file by ageDays whole days from now, e.g. 31 gives a file last changed 31
		// days ago.
		Files.setLastModifiedTime(path, FileTime.from(Instant.now().minus(ageDays, ChronoUnit.DAYS)));
		return path;
	}

	@Test
	void weeklyCleanupRemovesOnlyWhatIsOldEnough() throws Exception {
		assumeFalse(Environment.IS_DEVELOPMENT_ENVIRONMENT, "in der Entwicklungsumgebung entfällt die wöchentliche Bereinigung");
		ServerContext context = ServerContext.getSingleInstance();
		Path base = dir.resolve("base"), tmp = dir.resolve("dms/tmp");
		setField(context, "baseDir", base.toFile());
		setField(context, "repositoryDir", dir.resolve("repo").toFile());
		setField(context, "serverProperties", new ServerProperties(context));
		// Both are brand new yet must be gone, so these leftovers are removed regardless of age,
		// the acu directory included.
		Path acu = file(base.resolve("acu/wrun32.log"), 0), debugServer = file(base.resolve("debugServer.cmd"), 0);
		Path backups = context.getServerProperties().getCoreWorkPath().toPath().resolve("$dmsupdatebackups");
		// 31 days old goes, 29 days old stays: the age limit for update backups lies between.
		Path oldBackup = file(backups.resolve("alt.zip"), 31), newBackup = file(backups.resolve("neu.zip"), 29);
		// In the DMS temp directory the limit lies between 6 and 8 days.
		Path oldTmp = file(tmp.resolve("alt.tmp"), 8), newTmp = file(tmp.resolve("neu.tmp"), 6);
		// Only getTmpPath is answered; any other DMS engine call gets null.
		DMSEngine dmsEngine = (DMSEngine) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DMSEngine.class },
				(proxy, method, args) -> "getTmpPath".equals(method.getName()) ? tmp : null);
		CleanupContext cleanup = new CleanupContext(context);
		cleanup.addWeeklyCleanupListener(new WeeklyCleanupTask(context, dmsEngine));

		cleanup.startWeeklyCleanup();

		assertFalse(Files.exists(acu.getParent()) || Files.exists(debugServer) || Files.exists(oldBackup) || Files.exists(oldTmp));
		assertTrue(Files.exists(newBackup) && Files.exists(newTmp));
		assertEquals(1, Files.list(backups).count());
	}
}
