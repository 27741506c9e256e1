/*
 * Quartz job that gathers the server base, repository and, if present, DMS directories. It checks
 * each drive's usable space against an absolute floor and a relative floor, and logs a warning for
 * each low drive. It then mails all warnings together to the vendor, at most once per 24 hours
 * across runs.
 */
package de.pridanex.core.utils.cronjobs;

import de.pridanex.core.ServerContext;
import de.pridanex.core.utils.Utils;
import de.lanvotix.globals.mail.NotificationType;
import de.lanvotix.globals.mail.SpecialRecipient;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Prüft den freien Speicherplatz der Laufwerke von Server, Repository und DMS. Unterschreitet ein
 * Laufwerk 5% oder 2 GiB, wird gewarnt und höchstens einmal am Tag eine Benachrichtigung versandt.
 */
@DisallowConcurrentExecution
public class TestDiskSpaceCronJob implements Job {

	private static final Logger LOG = LoggerFactory.getLogger(TestDiskSpaceCronJob.class);

	/**
	 * 2 GiB is 2,147,483,648 bytes, one more than Integer.MAX_VALUE, so the 2L keeps the product
	 * from overflowing int.
	 */
	static final long MIN_FREE_BYTES = 2L * 1024 * 1024 * 1024;
	static final double MIN_FREE_RATIO = 0.05;
	private static final long NOTIFY_INTERVAL = 24L * 60 * 60 * 1000;

	/**
	 * Static so the rate limit holds across job instances; it is read and written only under the
	 * class lock. Its start value of 0 lets the first warning mail go out at once.
	 */
	private static long lastNotification;

	@Override
	public void execute(JobExecutionContext context) {
		ServerContext server = ServerContext.getSingleInstance();
		// The LinkedHashSet drops a directory that was added twice as an equal File, so it is
		// checked once, and it keeps the warnings in insertion order.
		Set<File> directories = new LinkedHashSet<>();
		directories.add(server.getBaseDir());
		directories.add(server.getRepositoryDir());
		if (server.getDmsEngine() != null) {
			directories.add(server.getDmsEngine().getBasePath().toFile());
		}
		StringBuilder warnings = new StringBuilder();
		for (File dir : directories) {
			long total = dir.getTotalSpace();
			long free = dir.getUsableSpace();
			if (isLow(free, total)) {
				String warning = "Wenig freier Speicherplatz für " + dir.getAbsolutePath() + ": " + Utils.humanReadableByteCount(free, false) + " von "
						+ Utils.humanReadableByteCount(total, false) + " frei";
				LOG.warn(warning);
				warnings.append(warning).append('\n');
			}
		}
		synchronized (TestDiskSpaceCronJob.class) {
			if (warnings.length() > 0 && System.currentTimeMillis() - lastNotification > NOTIFY_INTERVAL) {
				lastNotification = System.currentTimeMillis();
				server.getMailEngine().sendNotification(NotificationType.Warning, SpecialRecipient.VENDOR, "Speicherplatz", "Wenig freier Speicherplatz", warnings.toString());
			}
		}
	}

	static boolean isLow(long free, long total) {
		// A drive reporting a total of 0 is never low. 3 GiB free of 100 GiB is 3%, below 5%, so
		// it is low. 1 GiB free of 10 GiB is 10%, but it is below the 2 GiB floor, so it is low
		// too.
		return total > 0 && (free < MIN_FREE_BYTES || (double) free / total < MIN_FREE_RATIO);
	}
}
