/*
 * Quartz job that starts the DSMARIA run of the Seat service. It does nothing when no service is
 * set and adds no error handling of its own.
 */
package de.pridanex.core.service.manufacturer.seat.dsmaria;

import de.pridanex.core.service.AbstractDynamicServiceCronJob;
import de.pridanex.core.service.manufacturer.seat.SeatService;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Cron-Job des DSMARIA-Exports
 */
public class CronJob extends AbstractDynamicServiceCronJob<SeatService> {

	@Override
	protected Class<SeatService> getServiceClass() {
		return SeatService.class;
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		if (service != null) {
			service.getDsmariaContext().execute();
		}
	}
}
