package de.pridanex.core.service.individual.i100;

import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicService;

/**
 * Beispieldienst I100; er wird nur registriert, gestartet und gestoppt.
 */
public class HelloWorldService extends AbstractDynamicService {

	public HelloWorldService() {
		super("I100", "Hello World");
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
