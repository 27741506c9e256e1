/*
 * Runs the VTAB and RIM interfaces as one dynamic service. start creates and starts a context for
 * each, shutdown stops them in reverse order, and configuration changes go to both. The contexts
 * read per-company settings through getCompanyConfiguration, which builds a CompanyConfiguration
 * from the DMS company record and the stored options.
 */
package de.pridanex.core.service.manufacturer.jlr;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.jlr.rim.RIMContext;
import de.pridanex.core.service.manufacturer.jlr.vtab.VTABContext;
import de.bravania.shared.service.ServiceGlobals;
import de.bravania.shared.service.manufacturer.jlr.ConfigurationParameter;

/**
 * Hauptdienst der JLR-Schnittstellen (VTAB und RIM)
 */
public class JLRService extends AbstractDynamicService implements ConfigurationParameter {

	private VTABContext vtabContext;
	private RIMContext rimContext;

	public JLRService() {
		super(SERVICE_ID, SERVICE_NAME);
	}

	@Override
	public Class<? extends ServiceGlobals> getConfigurationParameterClass() {
		return ConfigurationParameter.class;
	}

	@Override
	public void start() throws ServiceException {
		// VTAB is created and started before RIM, so if the VTAB start throws, rimContext stays
		// null.
		this.vtabContext = new VTABContext(this);
		this.vtabContext.start();
		this.rimContext = new RIMContext(this);
		this.rimContext.start();
	}

	@Override
	public void shutdown() {
		// The null checks let shutdown run after a failed or missing start, and clearing the
		// fields makes a second call do nothing.
		if (this.rimContext != null) {
			this.rimContext.shutdown();
			this.rimContext = null;
		}
		if (this.vtabContext != null) {
			this.vtabContext.shutdown();
			this.vtabContext = null;
		}
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		// Both contexts are used without null checks, so start must have completed; each one
		// checks its own keys in the shared event.
		this.vtabContext.configChange(event, isTest);
		this.rimContext.configChange(event, isTest);
	}

	/**
	 * Liest die Einstellungen der Firma bei jedem Aufruf neu; <code>null</code> für eine unbekannte Firma.
	 */
	public CompanyConfiguration getCompanyConfiguration(int firmNr) {
		Firma firma = this.serverContext.getDmsEngine().getFirma(firmNr);
		// An unknown company number yields null, and callers such as RIMContext skip that company.
		if (firma == null) {
			return null;
		}
		CompanyConfiguration config = new CompanyConfiguration(firma);
		config.setVtabEnabled(this.configuration.getBoolean(firmNr, VTAB_ENABLE));
		config.setVtabToken(this.configuration.getString(firmNr, VTAB_TOKEN));
		config.setRimEnabled(this.configuration.getBoolean(firmNr, RIM_ENABLE));
		config.setRimJaguarEnabled(this.configuration.getBoolean(firmNr, RIM_JAGUAR_ENABLE));
		config.setRimLandroverEnabled(this.configuration.getBoolean(firmNr, RIM_LANDROVER_ENABLE));
		return config;
	}
}
