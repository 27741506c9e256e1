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
 * Cron-Job der täglichen Mehrfachmeldung an Speeder
 */
public class ExportDailyMultistockJob extends AbstractDynamicServiceCronJob<PSAService> {

	private static final Logger LOG = LoggerFactory.getLogger(ExportDailyMultistockJob.class);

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
			service.getSpeederContext().executeCommunicationType(SpeederContext.DMSEXEC_DAILYMULTISTOCK);
		} catch (ExecuteCommunicationTypeException e) {
			LOG.error("Fehler " + e.getErrorCode() + " bei der täglichen Mehrfachmeldung: " + e.getMessage(), e);
		}
	}
}
