/*
 * Quartz job that runs the hub context's worker for the owning service. An IllegalStateException
 * is logged as a skipped transfer instead of failing the job.
 */
package de.pridanex.core.service.manufacturer.ford.dcdshub;

import de.pridanex.core.service.AbstractDynamicServiceCronJob;
import de.pridanex.core.service.manufacturer.ford.FordService;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stündlicher Datenaustausch mit dem DCDSHub.
 */
public class DCDSHubJob extends AbstractDynamicServiceCronJob<FordService> {

	private static final Logger LOG = LoggerFactory.getLogger(DCDSHubJob.class);

	@Override
	protected Class<FordService> getServiceClass() {
		return FordService.class;
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		try {
			// Only IllegalStateException counts as a skip. Other runtime exceptions reach Quartz.
			service.getDcdsHubContext().jobWorker();
		} catch (IllegalStateException e) {
			LOG.warn("DCDSHub-Datentransfer übersprungen: " + e.getLocalizedMessage());
		}
	}
}
