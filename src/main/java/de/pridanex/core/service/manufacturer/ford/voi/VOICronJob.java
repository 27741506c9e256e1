/*
 * Quartz job that hands each run to the service's VOIContext.executeRegularlyCron. Runtime
 * failures that escape it are logged and sent as an error notification to the vendor recipient
 * instead of being rethrown to the scheduler.
 */
package de.pridanex.core.service.manufacturer.ford.voi;

import de.pridanex.core.service.AbstractDynamicServiceCronJob;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.lanvotix.globals.mail.NotificationType;
import de.lanvotix.globals.mail.SpecialRecipient;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VOICronJob extends AbstractDynamicServiceCronJob<FordService> {
	private static final Logger LOG = LoggerFactory.getLogger(VOICronJob.class);

	/**
	 * Quartz cron expression: second 0 of every fifth minute, every hour, Monday to Saturday.
	 */
	public static final String CRON_SCHEDULE = "0 */5 * ? * MON-SAT";

	@Override
	protected Class<FordService> getServiceClass() {
		return FordService.class;
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			service.getVoiContext().executeRegularlyCron();
		}
		catch (RuntimeException e) {
			LOG.error("Es trat ein Fehler während der Ausführung der VOI-Verarbeitung auf", e);

			service.getServerContext().getMailEngine().sendNotification(NotificationType.Error, SpecialRecipient.VENDOR,
					"Ford::VOI", "Fehler währen der VOI-Verarbeitung",
					"Es trat ein Fehler während der Ausführung der VOI-Verarbeitung auf", e);
		}
	}
}
