package de.pridanex.core.service.manufacturer.psa.edms;

import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.psa.PSAService;

/**
 * EDMS-Schnittstelle des PSA-Pakets. Die Parameter des Service enthalten keine EDMS-Einstellungen,
 * daher hat der Kontext beim Starten, Stoppen und Konfigurieren nichts zu tun.
 */
public class EDMSContext extends AbstractDynamicSubService<PSAService> {

	/**
	 * Holds nothing but the service reference.
	 */
	public EDMSContext(PSAService service) {
		super(service);
	}

	@Override
	public String getSubServiceId() {
		return "EDMS";
	}

	/**
	 * start, shutdown and configChange do nothing, so calling them repeatedly or in any order has
	 * no effect.
	 */
	@Override
	public void start() throws ServiceException {
		// Keine eigenen Parameter
	}

	@Override
	public void shutdown() {
		// Keine eigenen Parameter
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		// Keine eigenen Parameter
	}
}
