/*
 * Runs the IRIS exchange as a dynamic service with ID M019. start creates and starts the IRIS
 * context, which the cron jobs reach through getIrisContext, and shutdown stops and drops it. On a
 * configuration change the dealer number and hc are marked OK for each company, and then the
 * context validates the change. getCompanyConfiguration builds each company's settings from the
 * DMS record and the stored options.
 */
package de.pridanex.core.service.manufacturer.kia;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.kia.iris.IrisContext;
import de.bravania.shared.service.ServiceGlobals;
import de.bravania.shared.service.manufacturer.kia.ConfigurationParameter;

/**
 * Schnittstellenpaket Kia mit dem IRIS-Datenaustausch
 *
 * @option company[{company}].dealer-number Händlernummer der Firma bei Kia
 * @option company[{company}].hc Herstellercode der Firma im DMS
 */
public class KiaService extends AbstractDynamicService implements ConfigurationParameter {

	private IrisContext irisContext;

	public KiaService() {
		super("M019", "Schnittstellenpaket Kia");
	}

	@Override
	public Class<? extends ServiceGlobals> getConfigurationParameterClass() {
		return ConfigurationParameter.class;
	}

	@Override
	public void start() throws ServiceException {
		this.irisContext = new IrisContext(this);
		this.irisContext.start();
	}

	@Override
	public void shutdown() {
		if (this.irisContext != null) {
			this.irisContext.shutdown();
			this.irisContext = null;
		}
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		// Händlernummer und Herstellercode prüft IRIS, wenn es freigeschaltet ist
		for (Firma f : this.serverContext.getDmsEngine().getFirmen()) {
			// These key strings must match the ones read in getCompanyConfiguration and the ones
			// listed in the class options.
			event.setOkTestResults(f.getFirmenNr(), new String[] { "company[{company}].dealer-number", "company[{company}].hc" });
		}
		// irisContext is used without a null check, so start must have run.
		this.irisContext.configChange(event, isTest);
	}

	/**
	 * Null before start and after shutdown.
	 */
	public IrisContext getIrisContext() {
		return irisContext;
	}

	/**
	 * Liest die Einstellungen der Firma bei jedem Aufruf neu; <code>null</code> für eine unbekannte Firma.
	 */
	public CompanyConfiguration getCompanyConfiguration(int firmNr) {
		// An unknown company number returns null.
		Firma firma = this.serverContext.getDmsEngine().getFirma(firmNr);
		if (firma == null) {
			return null;
		}
		CompanyConfiguration config = new CompanyConfiguration(firma);
		// The dealer number is read as an Integer, while hc stays a String.
		config.setDealerNumber(this.configuration.getInteger(firmNr, "company[{company}].dealer-number"));
		config.setHerstellerCode(this.configuration.getString(firmNr, "company[{company}].hc"));
		config.setIrisEnabled(this.configuration.getBoolean(firmNr, IRIS_ENABLED));
		config.setIrisSftpAuthUser(this.configuration.getString(firmNr, IRIS_SFTP_USERNAME));
		config.setIrisSftpAuthPass(this.configuration.getString(firmNr, IRIS_SFTP_PASSWORD));
		return config;
	}
}
