/*
 * Starts a real DefaultCronEngine, schedules a job that fires every second, and checks that
 * removing the job stops further runs.
 */
package de.pridanex.core.cron;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.api.cron.CronJobData;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

class DefaultCronEngineTest {

	/**
	 * Static because the scheduler creates CountingJob instances itself, so the counts from every
	 * instance must meet in one place.
	 */
	static final AtomicInteger RUNS = new AtomicInteger();

	public static class CountingJob implements Job {
		@Override
		public void execute(JobExecutionContext context) {
			RUNS.incrementAndGet();
		}
	}

	@Test
	void flexJobRunsUntilRemoved() throws Exception {
		DefaultCronEngine engine = new DefaultCronEngine();
		engine.initEngine();
		engine.startEngine();
		try {
			CronJobData job = engine.addQuarzCronJobFlex(CountingJob.class, "* * * * * ?");
			// 2200 ms spans at least two second boundaries, so at least one run is expected.
			Thread.sleep(2200);
			assertTrue(RUNS.get() > 0, "Der sekündliche Job wurde nicht ausgeführt");
			engine.removeCronJob(job);
			// The 300 ms pause lets a run that has already started finish before the baseline is
			// read.
			Thread.sleep(300);
			int afterRemove = RUNS.get();
			Thread.sleep(1500);
			assertEquals(afterRemove, RUNS.get(), "Der entfernte Job lief weiter");
		} finally {
			engine.shutdownEngine();
		}
	}
}
