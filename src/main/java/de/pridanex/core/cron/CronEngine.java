package de.pridanex.core.cron;

import de.pridanex.api.cron.CronJobData;
import de.pridanex.api.cron.StaticCronTaskIntervall;
import de.pridanex.api.cron.StaticJob;
import de.pridanex.core.engine.ServerEngine;

import org.quartz.Job;
import org.quartz.SchedulerException;

/**
 * Zeitgesteuerte Ausführung von Quartz-Jobs nach Cron-Ausdrücken.
 */
public interface CronEngine extends ServerEngine {

	/**
	 * Plant einen Job, der je Klasse nur einmal existiert; eine erneute Anmeldung ersetzt den Zeitplan.
	 */
	void addQuarzCronJob(Class<? extends Job> jobClass, String cronExpression) throws SchedulerException;

	/**
	 * Plant eine weitere, eigenständige Instanz des Jobs; sie wird über die gelieferten Daten wieder entfernt.
	 */
	CronJobData addQuarzCronJobFlex(Class<? extends Job> jobClass, String cronExpression) throws SchedulerException;

	/**
	 * Removes the instance described by the data from addQuarzCronJobFlex.
	 */
	void removeCronJob(CronJobData cronJobData) throws SchedulerException;

	/**
	 * Fügt einen Job an, der im angegebenen festen Intervall mit den anderen statischen Jobs ausgeführt wird.
	 */
	void addStaticQuarzJob(StaticJob job, StaticCronTaskIntervall intervall);

	/**
	 * Removing a job that was not registered for that interval has no effect.
	 */
	void removeStaticQuarzJob(StaticJob job, StaticCronTaskIntervall intervall);
}
