/*
 * Schedules jobs on an in-memory Quartz scheduler. Per-class jobs use the class name in the
 * default group, so adding one again replaces its schedule. Flex jobs get a counter-suffixed key
 * in group "flex". Static jobs are grouped by interval, and one Quartz job per interval runs its
 * list. initEngine must run before any scheduling call, and startEngine requires the INITIALIZED
 * state.
 */
package de.pridanex.core.cron;

import de.pridanex.api.cron.CronJobData;
import de.pridanex.api.cron.StaticCronTaskIntervall;
import de.pridanex.api.cron.StaticJob;
import de.pridanex.api.cron.StaticJobExecutionContext;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.StateException;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CronEngine auf Basis eines Quartz-Schedulers mit RAM-JobStore.
 */
public class DefaultCronEngine extends AbstractServerEngine implements CronEngine {

	private static final Logger LOG = LoggerFactory.getLogger(DefaultCronEngine.class);

	private static final String GROUP_STATIC = "static";
	private static final String GROUP_FLEX = "flex";

	/**
	 * Each interval gets its list in the constructor, so get never returns null. Copy-on-write
	 * lets StaticJobRunner iterate while jobs are added or removed.
	 */
	private final Map<StaticCronTaskIntervall, List<StaticJob>> staticJobs = new EnumMap<>(StaticCronTaskIntervall.class);
	/**
	 * Makes flex keys unique: the first flex add for class X yields "X#1", the next "X#2".
	 */
	private final AtomicLong flexCounter = new AtomicLong();
	/**
	 * Stays null until initEngine has created it.
	 */
	private Scheduler scheduler;

	public DefaultCronEngine() {
		for (StaticCronTaskIntervall intervall : StaticCronTaskIntervall.values()) {
			staticJobs.put(intervall, new CopyOnWriteArrayList<>());
		}
	}

	@Override
	public String getEngineName() {
		return "Cron Engine";
	}

	@Override
	public void initEngine() throws EngineException, StateException {
		setEngineState(EngineState.INITIALIZING);
		try {
			Properties props = new Properties();
			props.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "PridaNexCron");
			props.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
			props.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_CLASS, "org.quartz.simpl.SimpleThreadPool");
			// Caps the number of jobs Quartz runs at the same time at ten.
			props.setProperty("org.quartz.threadPool.threadCount", "10");
			// RAMJobStore keeps all schedules only in memory, so they do not survive a restart.
			props.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, "org.quartz.simpl.RAMJobStore");
			scheduler = new StdSchedulerFactory(props).getScheduler();
			for (StaticCronTaskIntervall intervall : StaticCronTaskIntervall.values()) {
				JobDetail detail = JobBuilder.newJob(StaticJobRunner.class).withIdentity(intervall.name(), GROUP_STATIC).build();
				// The interval's list is stored under "jobs", the key StaticJobRunner reads.
				// addStaticQuarzJob and removeStaticQuarzJob only change these lists and never
				// touch the scheduler.
				detail.getJobDataMap().put("jobs", staticJobs.get(intervall));
				// The trigger has no explicit identity, and its cron expression comes from the
				// interval constant.
				scheduler.scheduleJob(detail, TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.cronSchedule(intervall.getCronExpression())).build());
			}
		} catch (SchedulerException e) {
			setEngineState(EngineState.FAILED);
			throw new EngineException("Der Quartz-Scheduler konnte nicht erzeugt werden", e);
		}
		setEngineState(EngineState.INITIALIZED);
	}

	@Override
	public void startEngine() throws EngineException, StateException {
		// Starting is allowed only from INITIALIZED, so a failed or missing initEngine blocks it.
		ensureEngineState(EngineState.INITIALIZED);
		setEngineState(EngineState.STARTING);
		try {
			scheduler.start();
		} catch (SchedulerException e) {
			setEngineState(EngineState.FAILED);
			throw new EngineException("Der Quartz-Scheduler konnte nicht gestartet werden", e);
		}
		setEngineState(EngineState.STARTED);
	}

	@Override
	public void shutdownEngine() throws StateException {
		// No state check here. If initEngine never created a scheduler, only the state changes.
		setEngineState(EngineState.STOPPING);
		if (scheduler != null) {
			try {
				// true waits for running jobs to finish before returning.
				scheduler.shutdown(true);
			} catch (SchedulerException e) {
				LOG.error("Fehler beim Beenden des Quartz-Schedulers", e);
			}
		}
		setEngineState(EngineState.STOPPED);
	}

	/**
	 * Used by every scheduling method so that calls before initEngine fail with a
	 * SchedulerException.
	 */
	private Scheduler scheduler() throws SchedulerException {
		if (scheduler == null) {
			throw new SchedulerException("Die CronEngine ist nicht initialisiert");
		}
		return scheduler;
	}

	private CronJobData schedule(JobKey key, Class<? extends Job> jobClass, String cronExpression) throws SchedulerException {
		JobDetail detail = JobBuilder.newJob(jobClass).withIdentity(key).build();
		// The trigger takes the job key's name and group, so each job has exactly one trigger with
		// a matching identity.
		CronTrigger trigger = TriggerBuilder.newTrigger().withIdentity(key.getName(), key.getGroup()).withSchedule(CronScheduleBuilder.cronSchedule(cronExpression)).build();
		scheduler().scheduleJob(detail, trigger);
		LOG.debug("CronJob " + key + " (" + cronExpression + ") eingeplant. Nächste Ausführung: " + trigger.getNextFireTime());
		return new CronJobData(detail, trigger);
	}

	@Override
	public void addQuarzCronJob(Class<? extends Job> jobClass, String cronExpression) throws SchedulerException {
		// deleteJob also removes the job's trigger and simply returns false when no job exists, so
		// re-adding replaces the schedule instead of colliding with an existing key.
		JobKey key = JobKey.jobKey(jobClass.getName());
		scheduler().deleteJob(key);
		schedule(key, jobClass, cronExpression);
	}

	@Override
	public CronJobData addQuarzCronJobFlex(Class<? extends Job> jobClass, String cronExpression) throws SchedulerException {
		return schedule(JobKey.jobKey(jobClass.getName() + "#" + flexCounter.incrementAndGet(), GROUP_FLEX), jobClass, cronExpression);
	}

	@Override
	public void removeCronJob(CronJobData cronJobData) throws SchedulerException {
		if (cronJobData != null) {
			// A null argument is ignored.
			scheduler().deleteJob(cronJobData.getJobDetail().getKey());
		}
	}

	@Override
	public void addStaticQuarzJob(StaticJob job, StaticCronTaskIntervall intervall) {
		List<StaticJob> jobs = staticJobs.get(intervall);
		// A job equal to one already in the list is not added twice.
		if (!jobs.contains(job)) {
			jobs.add(job);
		}
	}

	@Override
	public void removeStaticQuarzJob(StaticJob job, StaticCronTaskIntervall intervall) {
		// Removes one equal entry, and nothing happens if the job is not registered.
		staticJobs.get(intervall).remove(job);
	}

	/** Quartz-Job eines Intervalls: führt alle dafür angemeldeten {@link StaticJob}s nacheinander aus */
	@DisallowConcurrentExecution
	public static class StaticJobRunner implements Job {

		@Override
		@SuppressWarnings("unchecked")
		public void execute(JobExecutionContext context) throws JobExecutionException {
			// One context is shared by all static jobs of this firing.
			StaticJobExecutionContext staticContext = new StaticJobExecutionContext(context);
			for (StaticJob job : (List<StaticJob>) context.getMergedJobDataMap().get("jobs")) {
				try {
					job.execute(staticContext);
				} catch (Exception e) {
					// The exception is logged and swallowed, so later jobs in the list still run
					// and Quartz never sees a failed execution.
					LOG.error("Fehler bei der Ausführung des statischen Jobs " + job.getClass().getName(), e);
				}
			}
		}
	}
}
