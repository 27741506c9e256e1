/*
 * Quartz job for the sales report; it passes DMSEXEC_SALESOFITEMS to the shared export run.
 */
package de.pridanex.core.service.manufacturer.psa.speeder.cron;

import de.pridanex.core.service.manufacturer.psa.speeder.SpeederContext;

/**
 * Cron-Job der Verkaufsmeldung an Speeder
 */
public class ExportSalesOfItemsJob extends AbstractExportJob {

	public ExportSalesOfItemsJob() {
		super(SpeederContext.DMSEXEC_SALESOFITEMS, "Verkaufsmeldung");
	}
}
