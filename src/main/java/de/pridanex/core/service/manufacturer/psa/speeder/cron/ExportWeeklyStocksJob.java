/*
 * Quartz job for the weekly stock report; it passes DMSEXEC_WEEKLYSTOCKS to the shared export run.
 */
package de.pridanex.core.service.manufacturer.psa.speeder.cron;

import de.pridanex.core.service.manufacturer.psa.speeder.SpeederContext;

/**
 * Cron-Job der wöchentlichen Bestandsmeldung an Speeder
 */
public class ExportWeeklyStocksJob extends AbstractExportJob {

	public ExportWeeklyStocksJob() {
		super(SpeederContext.DMSEXEC_WEEKLYSTOCKS, "wöchentlichen Bestandsmeldung");
	}
}
