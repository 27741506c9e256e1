/*
 * Quartz job bound to HRFService through getServiceClass. Each run calls the service's execute
 * when the inherited service field is set and otherwise does nothing.
 */
package de.pridanex.core.service.thirdparty.hrf;

import de.pridanex.core.service.AbstractDynamicServiceCronJob;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Täglicher Cron-Job des WPS-Exports
 */
public class ExportCronJob extends AbstractDynamicServiceCronJob<HRFService> {

	@Override
	protected Class<HRFService> getServiceClass() {
		return HRFService.class;
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		if (service != null) {
			service.execute();
		}
	}
}
