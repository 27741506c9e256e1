/*
 * Checks the ECAT settings when the configuration changes. At client login it gives users of
 * companies with ECAT enabled the default company and the session timeout. Both the check and the
 * login condition read these string settings through parse, which turns null or non-numeric text
 * into null.
 */
package de.pridanex.core.service.manufacturer.ford.ecat;

import de.pridanex.api.client.LoginSession;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicSubService;
import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.ford.FordService;

import org.json.JSONObject;

/**
 * Electronic Parts Catalogue (ECAT): prüft die ECAT-Einstellungen und teilt angemeldeten Benutzern
 * einer Firma mit aktivem ECAT die Standard-Firma und das Sitzungs-Timeout mit.
 */
public class EcatContext extends AbstractDynamicSubService<FordService> {

	public EcatContext(FordService service) {
		super(service);
	}

	@Override
	public String getSubServiceId() {
		return "ECAT";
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
			// Each company's ECAT enable flag is accepted as it is; nothing else depends on it
			// here.
			event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].ecat.enable").setTestResult(ConfigurationChangeEntry.Result.Ok);
		}

		ConfigurationChangeEntry entry = event.getConfigurationChangeEntry("ecat.default.firma");
		String defaultCompany = entry.getNewValue().getString();
		// The value must parse as an integer and name a company known to the DMS engine. Both
		// "abc" and a number with no matching company are rejected with the same message.
		if (parse(defaultCompany) == null || service.getServerContext().getDmsEngine().getFirma(parse(defaultCompany)) == null) {
			entry.setTestResult(ConfigurationChangeEntry.Result.Error, "Die ECAT Standard-Firma '" + defaultCompany + "' ist nicht bekannt");
		} else {
			entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
		}

		entry = event.getConfigurationChangeEntry("ecat.session.timeout");
		Integer timeout = parse(entry.getNewValue().getString());
		// Zero, negative or non-numeric text such as "30s" is rejected. Only a positive integer
		// passes.
		if (timeout == null || timeout <= 0) {
			entry.setTestResult(ConfigurationChangeEntry.Result.Error, "Das ECAT Timeout muss eine positive Anzahl Millisekunden sein");
		} else {
			entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
		}
	}

	@Override
	public JSONObject clientLoginServiceCondition(LoginSession loginSession) {
		CompanyConfiguration companyConfiguration = service.getCompanyConfiguration(loginSession.getMitarbeiter().getCompanyCode());
		if (companyConfiguration == null || !companyConfiguration.isEcatEnabled()) {
			return null;
		}
		JSONObject condition = new JSONObject();
		// The values are read from the active configuration, not from a change event. An
		// unparsable value becomes null, and org.json's put with null removes the key, so the
		// client then gets no such key.
		condition.put("default-company", parse(service.getConfiguration().getString("ecat.default.firma")));
		condition.put("session-timeout", parse(service.getConfiguration().getString("ecat.session.timeout")));
		return condition;
	}

	/**
	 * The value is trimmed first, so " 42 " yields 42. Null, or text that Integer.valueOf rejects,
	 * yields null instead of an exception.
	 */
	private static Integer parse(String value) {
		try {
			return value == null ? null : Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
