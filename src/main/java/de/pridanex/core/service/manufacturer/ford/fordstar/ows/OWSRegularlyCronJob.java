/*
 * Quartz job that runs the regular OWS routine on the Ford service supplied by the base class;
 * getServiceClass names the service type for it to resolve.
 */
package de.pridanex.core.service.manufacturer.ford.fordstar.ows;

import de.pridanex.core.service.AbstractDynamicServiceCronJob;
import de.pridanex.core.service.manufacturer.ford.FordService;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * OWS-Cronjob (halbstündlich: Versand der Reparaturaufträge und Abfrage des Antragsstatus).
 */
public class OWSRegularlyCronJob extends AbstractDynamicServiceCronJob<FordService> {

	@Override
	protected Class<FordService> getServiceClass() {
		return FordService.class;
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		service.getOwsContext().executeRegularlyCron();
	}
}
