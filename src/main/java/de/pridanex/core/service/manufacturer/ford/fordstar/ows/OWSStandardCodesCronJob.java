/*
 * Quartz job that triggers the OWS standard-code fetch on the Ford service supplied by the base
 * class; getServiceClass names the service type for it to resolve.
 */
package de.pridanex.core.service.manufacturer.ford.fordstar.ows;

import de.pridanex.core.service.AbstractDynamicServiceCronJob;
import de.pridanex.core.service.manufacturer.ford.FordService;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * OWS-Cronjob (nächtlich: Abruf der Standard-Codes).
 */
public class OWSStandardCodesCronJob extends AbstractDynamicServiceCronJob<FordService> {

	@Override
	protected Class<FordService> getServiceClass() {
		return FordService.class;
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		service.getOwsContext().executeGetStandardCodes();
	}
}
