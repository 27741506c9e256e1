/*
 * Registers manufacturer service M041 with its display name through the AbstractDynamicService
 * constructor. Start, shutdown and configChange are empty, so enabling, stopping or reconfiguring
 * it has no effect, and every configuration change is accepted without an exception.
 */
package de.pridanex.core.service.manufacturer.volvo;

import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicService;

/**
 * Registrierter Herstellerdienst M041 ohne eigene Verarbeitung in diesem Server.
 */
public class VolvoService extends AbstractDynamicService {

	public VolvoService() {
		super("M041", "Schnittstellenpaket Volvo");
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
