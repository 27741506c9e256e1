package de.pridanex.core.service.manufacturer.psa.speeder.cron;

import de.pridanex.core.service.AbstractDynamicServiceCronJob;
import de.pridanex.core.service.manufacturer.psa.PSAService;
import de.pridanex.core.service.manufacturer.psa.speeder.ExecuteCommunicationTypeException;
import de.pridanex.core.service.manufacturer.psa.speeder.SpeederContext;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cron-Job der Verkaufsmeldung an Speeder
 */
public class ExportSalesOfItemsJob extends AbstractDynamicServiceCronJob<PSAService> {

	private static final Logger LOG = LoggerFactory.getLogger(ExportSalesOfItemsJob.class);

	@Override
	protected Class<PSAService> getServiceClass() {
		return PSAService.class;
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		if (service == null) {
			return;
		}
		try {
			service.getSpeederContext().executeCommunicationType(SpeederContext.DMSEXEC_SALESOFITEMS);
		} catch (ExecuteCommunicationTypeException e) {
			LOG.error("Fehler " + e.getErrorCode() + " bei der Verkaufsmeldung: " + e.getMessage(), e);
		}
	}
}
