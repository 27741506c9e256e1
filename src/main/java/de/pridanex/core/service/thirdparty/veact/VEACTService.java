/*
 * Registers third-party interface M108 with its display name through the AbstractDynamicService
 * constructor. Start, shutdown and configChange are empty, so enabling, stopping or reconfiguring
 * it does nothing, and any configuration change is accepted.
 */
package de.pridanex.core.service.thirdparty.veact;

import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicService;

/**
 * Registrierte Drittanbieter-Schnittstelle M108 ohne eigene Verarbeitung in diesem Server.
 */
public class VEACTService extends AbstractDynamicService {

	public VEACTService() {
		super("M108", "VEACT");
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
