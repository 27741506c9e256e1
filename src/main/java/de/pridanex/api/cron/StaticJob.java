package de.pridanex.api.cron;

import org.quartz.JobExecutionException;

/**
 * Ein Job, der in einem {@link StaticCronTaskIntervall} ausgeführt wird.
 */
public interface StaticJob {

	/**
	 * A JobExecutionException reports the failure back to Quartz.
	 */
	void execute(StaticJobExecutionContext context) throws JobExecutionException;
}
