/*
 * Declares a single per-company enable flag for one dynamic service. It defaults to "false" and is
 * keyed with the {company} placeholder.
 */
package de.bravania.shared.service.thirdparty.hrf;

import de.bravania.shared.config.Parameter;
import de.bravania.shared.service.AbstractDynamicServiceConfigurationParameter;

/**
 * Konfigurationsparameter des Service HRF
 */
public interface ConfigurationParameter extends AbstractDynamicServiceConfigurationParameter {

	@Parameter(defaultValue = "false", companyParameter = true)
	String WPS_CLASSIC_ENABLED = "company[{company}].wps-classic.enabled";
}
