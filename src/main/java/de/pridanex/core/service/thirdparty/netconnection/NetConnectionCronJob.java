/*
 * Quartz job bound to NetconnectionService through getServiceClass. Each run calls the service's
 * execute when the inherited service field is set and otherwise does nothing.
 */
package de.pridanex.core.service.thirdparty.netconnection;

import de.pridanex.core.service.AbstractDynamicServiceCronJob;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Cron-Job der Netconnection-Übertragung
 */
public class NetConnectionCronJob extends AbstractDynamicServiceCronJob<NetconnectionService> {

	@Override
	protected Class<NetconnectionService> getServiceClass() {
		return NetconnectionService.class;
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		if (service != null) {
			service.execute();
		}
	}
}
