/*
 * Registers third-party interface M105 with its display name through the AbstractDynamicService
 * constructor. Start, shutdown and configChange are empty, so enabling, stopping or reconfiguring
 * it does nothing, and any configuration change is accepted.
 */
package de.pridanex.core.service.thirdparty.triumphadler;

import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicService;

/**
 * Registrierte Drittanbieter-Schnittstelle M105 ohne eigene Verarbeitung in diesem Server.
 */
public class TriumphadlerService extends AbstractDynamicService {

	public TriumphadlerService() {
		super("M105", "TA Triumph-Adler");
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
