package de.pridanex.core.service.manufacturer.hyundai.hcx;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.hyundai.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.hyundai.HyundaiService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HCX (Hyundai Genuine Smart Inquiry): wird je Firma über "hgsi.enabled" freigeschaltet. Der Abruf
 * selbst läuft im DMS; der Kontext prüft die Freischaltung und protokolliert die aktiven Firmen.
 */
public class HCXContext extends AbstractDynamicSubService<HyundaiService> {

	private static final Logger LOG = LoggerFactory.getLogger(HCXContext.class);

	public HCXContext(HyundaiService service) {
		super(service);
	}

	@Override
	public String getSubServiceId() {
		return "HCX";
	}

	@Override
	public void start() throws ServiceException {
		logEnabledCompanies();
	}

	@Override
	public void shutdown() {
		// Keine Ressourcen
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		// Die Freischaltung braucht keine weiteren Angaben
		for (Firma f : service.getServerContext().getDmsEngine().getFirmen()) {
			// Every company of the DMS is given an OK result for its hgsi.enabled key, so no
			// company can fail this test.
			event.setOkTestResults(f.getFirmenNr(), new String[] { "company[{company}].hgsi.enabled" });
		}
		// A test run only reports results; the log lists enabled companies only once a
		// configuration is applied.
		if (!isTest) {
			logEnabledCompanies();
		}
	}

	/**
	 * Companies without HCX produce no log line.
	 */
	private void logEnabledCompanies() {
		for (CompanyConfiguration config : service.getCompanyConfigurations()) {
			if (config.isHcxEnabled()) {
				LOG.info("Schnittstelle HCX für Firma " + config.getFirma().getFirmenNr() + " aktiviert");
			}
		}
	}
}
