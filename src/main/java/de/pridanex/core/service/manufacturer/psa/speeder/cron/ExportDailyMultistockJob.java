/*
 * Quartz job for the daily multi-stock report; it passes DMSEXEC_DAILYMULTISTOCK to the shared
 * export run.
 */
package de.pridanex.core.service.manufacturer.psa.speeder.cron;

import de.pridanex.core.service.manufacturer.psa.speeder.SpeederContext;

/**
 * Cron-Job der täglichen Mehrfachmeldung an Speeder
 */
public class ExportDailyMultistockJob extends AbstractExportJob {

	public ExportDailyMultistockJob() {
		super(SpeederContext.DMSEXEC_DAILYMULTISTOCK, "täglichen Mehrfachmeldung");
	}
}
