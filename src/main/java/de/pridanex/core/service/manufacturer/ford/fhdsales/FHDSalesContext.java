/*
 * On configuration change, checks that each company enabling FHD Sales also has a dealer number.
 * At login it returns the portal URL, DMS key and dealer number to users whose company has FHD
 * Sales enabled. The test-environment flag chooses between QA and production values.
 */
package de.pridanex.core.service.manufacturer.ford.fhdsales;

import de.pridanex.api.client.LoginSession;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicSubService;
import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.ford.FordEnvironment;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.pridanex.core.statics.Environment;

import org.json.JSONObject;

/**
 * FHD Sales: teilt angemeldeten Benutzern einer Firma mit aktivem FHD Sales die Adresse des
 * Portals, den DMS-Schlüssel und die Händlernummer mit. Die Adresse kommt aus der System-Property
 * "ford.fhdsales.url" (Vorgabe: Produktion, in der Testumgebung QA).
 */
public class FHDSalesContext extends AbstractDynamicSubService<FordService> {

	public FHDSalesContext(FordService service) {
		super(service);
	}

	@Override
	public String getSubServiceId() {
		return "FHDSales";
	}

	@Override
	public void start() {
	}

	@Override
	public void shutdown() {
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		for (Firma f : service.getServerContext().getDmsEngine().getFirmen()) {
			ConfigurationChangeEntry entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].fhdsales.enable");
			// The enable and dealer-number entries both come from the same event, so the two new
			// values are checked together. Only the enable entry is marked; a company with FHD
			// Sales off passes even without a dealer number.
			if (entry.getNewValue().getBoolean()
					&& !event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].dealer-number").getNewValue().isNotEmpty()) {
				entry.setTestResult(ConfigurationChangeEntry.Result.Error, "FHD Sales in Firma " + f.getFirmenNr() + " benötigt die Händlernummer");
			} else {
				entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
			}
		}
	}

	@Override
	public JSONObject clientLoginServiceCondition(LoginSession loginSession) {
		CompanyConfiguration companyConfiguration = service.getCompanyConfiguration(loginSession.getMitarbeiter().getCompanyCode());
		if (companyConfiguration == null || !companyConfiguration.isFhdSalesEnabled()) {
			return null;
		}
		boolean qa = Environment.IS_TEST_ENVIRONMENT;
		JSONObject condition = new JSONObject();
		// The system property replaces only the URL. The DMS key below follows the environment
		// flag alone.
		condition.put("url", System.getProperty("ford.fhdsales.url", qa ? FordEnvironment.FHDSALES_QA_URL : FordEnvironment.FHDSALES_PRODUCTION_URL));
		condition.put("dms-key", qa ? FordEnvironment.FHDSALES_QA_DMSKey : FordEnvironment.FHDSALES_PRODUCTION_DMSKey);
		// The dealer number comes from the stored company configuration of the user's company.
		condition.put("dealer-number", companyConfiguration.getDealerNumber());
		return condition;
	}
}
