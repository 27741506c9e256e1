/*
 * Base class for the Quartz jobs that trigger a periodic Speeder report. Each subclass fixes a
 * mode character and a readable name. execute passes that mode to the Speeder context of the PSA
 * service.
 */
package de.pridanex.core.service.manufacturer.psa.speeder.cron;

import de.pridanex.core.service.AbstractDynamicServiceCronJob;
import de.pridanex.core.service.manufacturer.psa.PSAService;
import de.pridanex.core.service.manufacturer.psa.speeder.ExecuteCommunicationTypeException;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cron-Job einer periodischen Meldung an Speeder im angegebenen Modus
 */
abstract class AbstractExportJob extends AbstractDynamicServiceCronJob<PSAService> {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractExportJob.class);

	private final char modus;
	private final String name;

	AbstractExportJob(char modus, String name) {
		this.modus = modus;
		this.name = name;
	}

	@Override
	protected Class<PSAService> getServiceClass() {
		return PSAService.class;
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// With no PSA service set, the run does nothing.
		if (service == null) {
			return;
		}
		try {
			service.getSpeederContext().executeCommunicationType(modus);
		} catch (ExecuteCommunicationTypeException e) {
			LOG.error("Fehler " + e.getErrorCode() + " bei der " + name + ": " + e.getMessage(), e);
		}
	}
}
