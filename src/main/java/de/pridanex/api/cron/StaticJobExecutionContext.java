package de.pridanex.api.cron;

import java.util.Date;

import org.quartz.JobExecutionContext;

/**
 * Ausführungskontext eines {@link StaticJob}, gebildet aus dem Quartz-Kontext.
 */
public class StaticJobExecutionContext {

	private final JobExecutionContext context;

	public StaticJobExecutionContext(JobExecutionContext context) {
		this.context = context;
	}

	/** Zeitpunkt der nächsten Ausführung dieses Jobs */
	public Date getNextFireTime() {
		// Null when the trigger will not fire again.
		return context.getNextFireTime();
	}
}
