/*
 * Checks and reports the per-company RIM settings. configChange validates the new values in the
 * change event, and applySettings logs which companies have RIM active and which of the two brands
 * are on. The service supplies the company list and the stored settings. No resources are held, so
 * shutdown does nothing.
 */
package de.pridanex.core.service.manufacturer.jlr.rim;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.jlr.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.jlr.JLRService;
import de.bravania.shared.service.manufacturer.jlr.ConfigurationParameter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RIM-Schnittstelle: je Firma freigeschaltet, mit eigener Freischaltung und eigenem Login für
 * Jaguar und Land Rover.
 */
public class RIMContext extends AbstractDynamicSubService<JLRService> implements ConfigurationParameter {

	private static final Logger LOG = LoggerFactory.getLogger(RIMContext.class);

	public RIMContext(JLRService service) {
		super(service);
	}

	@Override
	public String getSubServiceId() {
		return "RIM";
	}

	@Override
	public void start() throws ServiceException {
		applySettings();
	}

	@Override
	public void shutdown() {
		// Keine Ressourcen
	}

	/**
	 * Eine freigeschaltete Firma braucht mindestens eine freigeschaltete Marke; eine freigeschaltete
	 * Marke braucht Benutzername und Kennwort.
	 */
	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		for (Firma f : service.getServerContext().getDmsEngine().getFirmen()) {
			int company = f.getFirmenNr();
			// All seven RIM keys are marked OK first, and the checks below then overwrite only the
			// entries that fail.
			event.setOkTestResults(company, new String[] { RIM_ENABLE, RIM_JAGUAR_ENABLE, RIM_JAGUAR_USERNAME, RIM_JAGUAR_PASSWORD,
					RIM_LANDROVER_ENABLE, RIM_LANDROVER_USERNAME, RIM_LANDROVER_PASSWORD });
			ConfigurationChangeEntry enable = event.getConfigurationChangeEntry(company, RIM_ENABLE);
			// With RIM off, the brand flags and logins of that company are not checked.
			if (!enable.getNewValue().getBoolean()) {
				continue;
			}
			// Both brands are checked one after the other, so both can report a missing login in
			// the same pass.
			boolean jaguar = checkBrand(event, company, "Jaguar", RIM_JAGUAR_ENABLE, RIM_JAGUAR_USERNAME, RIM_JAGUAR_PASSWORD);
			boolean landrover = checkBrand(event, company, "Land Rover", RIM_LANDROVER_ENABLE, RIM_LANDROVER_USERNAME, RIM_LANDROVER_PASSWORD);
			// Example: RIM on, first brand on but without a password, second brand off. Then
			// jaguar is true and landrover false, so only the first brand's enable entry gets an
			// error and RIM_ENABLE does not.
			if (!jaguar && !landrover) {
				enable.setTestResult(ConfigurationChangeEntry.Result.Error, "RIM in Firma " + company + " benötigt mindestens eine freigeschaltete Marke");
			}
		}
		// In test mode only the results are reported.
		if (!isTest) {
			applySettings();
		}
	}

	/**
	 * Returns whether the brand is switched on, even when its login is incomplete. A missing user
	 * name or password is flagged on the brand's own enable entry, so the caller's
	 * at-least-one-brand error does not repeat it.
	 */
	private static boolean checkBrand(ConfigurationChangeEvent event, int company, String brand, String enableKey, String userKey, String passwordKey) {
		ConfigurationChangeEntry enable = event.getConfigurationChangeEntry(company, enableKey);
		if (!enable.getNewValue().getBoolean()) {
			return false;
		}
		if (!event.getConfigurationChangeEntry(company, userKey).getNewValue().isNotEmpty()
				|| !event.getConfigurationChangeEntry(company, passwordKey).getNewValue().isNotEmpty()) {
			enable.setTestResult(ConfigurationChangeEntry.Result.Error, "RIM für " + brand + " in Firma " + company + " benötigt Benutzername und Kennwort");
		}
		return true;
	}

	private void applySettings() {
		for (Firma f : service.getServerContext().getDmsEngine().getFirmen()) {
			// Reads the stored configuration, not the event values, and skips companies that come
			// back null.
			CompanyConfiguration config = service.getCompanyConfiguration(f.getFirmenNr());
			if (config != null && config.isRimEnabled()) {
				LOG.info(String.format("Schnittstelle RIM für Firma %d aktiviert (Jaguar: %s, Land Rover: %s)", config.getCompanyNumber(),
						config.isRimJaguarEnabled() ? "ja" : "nein", config.isRimLandroverEnabled() ? "ja" : "nein"));
			}
		}
	}
}
