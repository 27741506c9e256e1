/*
 * Minimal dynamic service with ID I100 that writes one info line on start. Shutdown and
 * configuration changes do nothing.
 */
package de.pridanex.core.service.individual.i100;

import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Beispieldienst I100: meldet seinen Start im Log.
 */
public class HelloWorldService extends AbstractDynamicService {

	private static final Logger LOG = LoggerFactory.getLogger(HelloWorldService.class);

	public HelloWorldService() {
		super("I100", "Hello World");
	}

	@Override
	public void start() {
		LOG.info("Hello World");
	}

	@Override
	public void shutdown() {
	}

	/**
	 * Throws nothing, so every change is accepted, whether or not isTest marks it as a trial.
	 */
	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
	}
}
