/*
 * Runs the Hyundai interface package as a dynamic service with the identifier M015 and owns three
 * sub-contexts, for WA, HCX and DIH. start creates and starts them in that order, and shutdown
 * stops and releases them in the same order. configChange accepts the shared dealer id, then lets
 * each context validate its own settings. Per-company settings are read from the configuration
 * into new CompanyConfiguration objects on every request, so callers get the values current at the
 * time of the call rather than a cached copy.
 */
package de.pridanex.core.service.manufacturer.hyundai;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.hyundai.dih.DIHContext;
import de.pridanex.core.service.manufacturer.hyundai.hcx.HCXContext;
import de.pridanex.core.service.manufacturer.hyundai.wa.WorkshopAutomation;
import de.bravania.shared.service.ServiceGlobals;
import de.bravania.shared.service.manufacturer.hyundai.ConfigurationParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * @option company[{company}].dealer-id The dealer id of the company.
 * @option company[{company}].dih.sender-code The SenderCode for DIH.
 * @option company[{company}].dih.authorization-key The AuthorizationKey for
 *         DIH.
 * @option company[{company}].dih.enabled Shall DIH be used by the DMS?
 * @option company[{company}].wa.enabled Shall WA be used by the DMS?
 * @option company[{company}].hgsi.enabled Shall HCX be used by the DMS?
 */
public class HyundaiService extends AbstractDynamicService implements ConfigurationParameter {
	/**
	 * All three contexts are null before start and after shutdown; configChange and shutdown
	 * dereference them and so require a prior start.
	 */
	private WorkshopAutomation workshopAutomationContext;
	private HCXContext         hcxContext;
	private DIHContext         dihContext;

	public HyundaiService() {
		super("M015", "Schnittstellenpaket Hyundai");
	}

	@Override
	public Class<? extends ServiceGlobals> getConfigurationParameterClass() {
		// Reports ConfigurationParameter, the interface this class itself implements, as its
		// configuration parameter class.
		return ConfigurationParameter.class;
	}

	/**
	 * Startet den Service M015, Schnittstellenpaket Hyundai, mit den Kontexten für WA, HCX und DIH.
	 */
	@Override
	public void start() throws ServiceException {
		// Each context receives this service so it can reach the server context and the company
		// settings; if one start throws, the ServiceException propagates and the later contexts
		// are never created.
		this.workshopAutomationContext = new WorkshopAutomation(this);
		this.workshopAutomationContext.start();

		this.hcxContext = new HCXContext(this);
		this.hcxContext.start();

		this.dihContext = new DIHContext(this);
		this.dihContext.start();
	}

	@Override
	public void shutdown() {
		// The order mirrors start; nulling each field after its shutdown drops the reference to
		// the stopped context.
		this.workshopAutomationContext.shutdown();
		this.workshopAutomationContext = null;

		this.hcxContext.shutdown();
		this.hcxContext = null;

		this.dihContext.shutdown();
		this.dihContext = null;
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		// The dealer id is marked OK for every company without any check, and the sub-contexts
		// then set the results for their own keys.
		List<Firma> firmen = this.serverContext.getDmsEngine().getFirmen();
		for (Firma f : firmen) {
			event.setOkTestResults(f.getFirmenNr(), new String[] { "company[{company}].dealer-id" });
		}

		this.workshopAutomationContext.configChange(event, isTest);
		this.hcxContext.configChange(event, isTest);
		this.dihContext.configChange(event, isTest);
	}

	public WorkshopAutomation getWorkshopAutomationContext() {
		return workshopAutomationContext;
	}

	public HCXContext getHcxContext() {
		return hcxContext;
	}

	public DIHContext getDihContext() {
		return dihContext;
	}

	public List<CompanyConfiguration> getCompanyConfigurations() {
		List<CompanyConfiguration> list       = new ArrayList<>();
		// One CompanyConfiguration per company known to the DMS engine, in the engine's order; an
		// empty company list yields an empty result.
		List<Firma>                firmen     = this.serverContext.getDmsEngine().getFirmen();
		CompanyConfiguration       config     = null;
		int                        firmNr     = 0;

		for (Firma firma : firmen) {
			config = new CompanyConfiguration(firma);

			/*
			 * Allgemeine Konfigurationsdaten
			 */
			firmNr = firma.getFirmenNr();
			config.setDealerId(this.configuration.getString(firmNr, "company[{company}].dealer-id"));
			// The HCX switch is read from the hgsi.enabled key, matching the option documented on
			// the class.
			config.setHcxEnabled(this.configuration.getBoolean(firmNr, "company[{company}].hgsi.enabled"));
			config.setWaEnabled(this.configuration.getBoolean(firmNr, "company[{company}].wa.enabled"));
			config.setDihEnabled(this.configuration.getBoolean(firmNr, "company[{company}].dih.enabled"));
			config.setDihSenderCode(this.configuration.getString(firmNr, "company[{company}].dih.sender-code"));
			config.setDihAuthorizationKey(this.configuration.getString(firmNr, "company[{company}].dih.authorization-key"));

			list.add(config);
		}
		return list;
	}

	public CompanyConfiguration getCompanyConfiguration(int firmNr) {
		// Builds the same settings as getCompanyConfigurations but for a single company number,
		// without checking that the number belongs to a known company; the Firma is whatever the
		// DMS engine returns for it.
		CompanyConfiguration config = new CompanyConfiguration(this.serverContext.getDmsEngine().getFirma(firmNr));

		/*
		 * Allgemeine Konfigurationsdaten
		 */
		config.setDealerId(this.configuration.getString(firmNr, "company[{company}].dealer-id"));
		config.setHcxEnabled(this.configuration.getBoolean(firmNr, "company[{company}].hgsi.enabled"));
		config.setWaEnabled(this.configuration.getBoolean(firmNr, "company[{company}].wa.enabled"));
		config.setDihEnabled(this.configuration.getBoolean(firmNr, "company[{company}].dih.enabled"));
		config.setDihSenderCode(this.configuration.getString(firmNr, "company[{company}].dih.sender-code"));
		config.setDihAuthorizationKey(this.configuration.getString(firmNr, "company[{company}].dih.authorization-key"));
		return config;
	}

	public CompanyConfiguration findCompanyConfiguration(int companyCode) {
		// Rebuilds the settings of every company and scans them in order, returning the first
		// whose company number matches, or null when none does; AbstractDIHService treats that
		// null like disabled DIH.
		List<CompanyConfiguration> configs = this.getCompanyConfigurations();
		for (CompanyConfiguration companyConfiguration : configs) {
			if (companyConfiguration.getFirma().getFirmenNr() == companyCode) {
				return companyConfiguration;
			}
		}
		return null;
	}
}
