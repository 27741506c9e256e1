package de.pridanex.core.service.thirdparty.dotzilla;

import de.pridanex.core.service.AbstractDynamicServiceCronJob;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Stündlicher Cron-Job von CarGate; exportiert die Firmen, deren Exportstunden die aktuelle Stunde enthalten
 */
public class ImportCronJob extends AbstractDynamicServiceCronJob<CarGateService> {

	@Override
	protected Class<CarGateService> getServiceClass() {
		return CarGateService.class;
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		if (service != null) {
			// The choice of firmas by export hour happens in doExports, not here.
			service.doExports();
		}
	}
}
