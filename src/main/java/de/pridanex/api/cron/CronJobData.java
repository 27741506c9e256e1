package de.pridanex.api.cron;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;

/**
 * Ein bei der Cron-Engine eingeplanter Job mit seinem Trigger; dient auch als Schlüssel zum Entfernen.
 */
public class CronJobData {

	/**
	 * There is no equals or hashCode, so as a key it only matches the same instance.
	 */
	private final JobDetail jobDetail;
	private final CronTrigger cronTrigger;

	public CronJobData(JobDetail jobDetail, CronTrigger cronTrigger) {
		this.jobDetail = jobDetail;
		this.cronTrigger = cronTrigger;
	}

	public JobDetail getJobDetail() {
		return jobDetail;
	}

	public CronTrigger getCronTrigger() {
		return cronTrigger;
	}
}
