/*
 * Quartz job that starts the daily cleanup on the server's cleanup context.
 * @DisallowConcurrentExecution stops Quartz from running two executions of this job definition at
 * once.
 */
package de.pridanex.core.utils.cronjobs;

import de.pridanex.core.ServerContext;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Startet die tägliche Bereinigung des {@link de.pridanex.core.utils.cleanup.CleanupContext}.
 */
@DisallowConcurrentExecution
public class DailyCleanupCronJob implements Job {

	@Override
	public void execute(JobExecutionContext context) {
		ServerContext.getSingleInstance().getCleanupContext().startDailyCleanup();
	}
}
