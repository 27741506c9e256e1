/*
 * Quartz job that logs the start of the monthly restart and then reboots the server with the
 * system user set as the acting user.
 */
package de.pridanex.core.utils.cronjobs;

import de.pridanex.core.ServerContext;
import de.pridanex.shared.UserContext;
import de.pridanex.shared.security.User;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Geplanter monatlicher Neustart des Servers.
 */
public class MonthlyReboot implements Job {

	private static final Logger LOG = LoggerFactory.getLogger(MonthlyReboot.class);

	@Override
	public void execute(JobExecutionContext context) {
		LOG.info("Monatlicher Neustart des Servers wird eingeleitet");
		UserContext.SetUser(User.SYSTEM);
		try {
			ServerContext.getSingleInstance().reboot("Monatlicher Neustart");
		} finally {
			// The clear runs in finally, so the system user is removed even when reboot throws.
			UserContext.Clear();
		}
	}
}
