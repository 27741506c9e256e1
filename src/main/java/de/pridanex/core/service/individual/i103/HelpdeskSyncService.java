/*
 * Dynamic service with ID I103 whose start, shutdown and configChange do nothing, so starting or
 * stopping it has no effect here.
 */
package de.pridanex.core.service.individual.i103;

import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicService;

/**
 * Registrierter Individualdienst I103 ohne eigene Verarbeitung in diesem Server.
 */
public class HelpdeskSyncService extends AbstractDynamicService {

	public HelpdeskSyncService() {
		// The base class returns this ID and name unchanged.
		super("I103", "Helpdesk-Synchronisation");
	}

	@Override
	public void start() {
	}

	@Override
	public void shutdown() {
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
	}
}
