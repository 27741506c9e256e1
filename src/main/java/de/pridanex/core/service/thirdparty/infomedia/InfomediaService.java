/*
 * Service M114 that owns one MicrocatService and forwards its lifecycle to it. start creates and
 * starts a fresh instance, shutdown stops and drops it, and configChange passes events through
 * unchanged. getConfigurationParameterClass names the Infomedia ConfigurationParameter type as the
 * source of this service's parameters.
 */
package de.pridanex.core.service.thirdparty.infomedia;

import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.thirdparty.infomedia.microcat.MicrocatService;
import de.bravania.shared.service.ServiceGlobals;
import de.bravania.shared.service.thirdparty.infomedia.ConfigurationParameter;

/**
 * Schnittstellen zu Infomedia; startet, stoppt und konfiguriert den Sub-Service Microcat.
 */
public class InfomediaService extends AbstractDynamicService implements ConfigurationParameter {

	/**
	 * Null before start and after shutdown; configChange relies on it being set.
	 */
	private MicrocatService microcatService;

	public InfomediaService() {
		super("M114", "Infomedia");
	}

	@Override
	public Class<? extends ServiceGlobals> getConfigurationParameterClass() {
		return ConfigurationParameter.class;
	}

	@Override
	public void start() throws ServiceException {
		// A new sub-service per start, so a restart never reuses state from the previous run.
		this.microcatService = new MicrocatService(this);
		this.microcatService.start();
	}

	@Override
	public void shutdown() {
		if (this.microcatService != null) {
			this.microcatService.shutdown();
			// Cleared after stopping, so a second shutdown call does nothing.
			this.microcatService = null;
		}
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		// Needs a started sub-service: before start or after shutdown the field is null and this
		// call throws NullPointerException.
		this.microcatService.configChange(event, isTest);
	}

}
