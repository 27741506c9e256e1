/*
 * Declares two per-company keys of one dynamic service: an enable flag defaulting to "false" and a
 * model-short-field key with no default. Both contain the {company} placeholder.
 */
package de.bravania.shared.service.thirdparty.fmade;

import de.bravania.shared.config.Parameter;
import de.bravania.shared.service.AbstractDynamicServiceConfigurationParameter;

/**
 * Konfigurationsparameter des Service fmade
 */
public interface ConfigurationParameter extends AbstractDynamicServiceConfigurationParameter {

	@Parameter(defaultValue = "false", companyParameter = true)
	String FSALES_ENABLED = "company[{company}].fsales.enabled";

	@Parameter(companyParameter = true)
	String FSALES_MODEL_SHORT_FIELD = "company[{company}].fsales.model-short-field";
}
