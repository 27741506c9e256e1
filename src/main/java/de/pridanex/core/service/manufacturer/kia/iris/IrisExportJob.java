/*
 * Quartz job that starts the IRIS export of KiaService on each scheduled run, working through the
 * service's IRIS context.
 */
package de.pridanex.core.service.manufacturer.kia.iris;

import de.pridanex.core.service.AbstractDynamicServiceCronJob;
import de.pridanex.core.service.manufacturer.kia.KiaService;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Cron-Job des IRIS-Exports für alle freigeschalteten Firmen
 */
public class IrisExportJob extends AbstractDynamicServiceCronJob<KiaService> {

	@Override
	protected Class<KiaService> getServiceClass() {
		return KiaService.class;
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// If no service instance is available, the run is skipped without error.
		if (service != null) {
			service.getIrisContext().doExports();
		}
	}
}
