/*
 * Holds one key for one dynamic service: a per-company enable flag whose annotation default is
 * "false" and whose text contains {company}.
 */
package de.bravania.shared.service.thirdparty.infomedia;

import de.bravania.shared.config.Parameter;
import de.bravania.shared.service.AbstractDynamicServiceConfigurationParameter;

/**
 * Konfigurationsparameter des Service Infomedia
 */
public interface ConfigurationParameter extends AbstractDynamicServiceConfigurationParameter {

	@Parameter(defaultValue = "false", companyParameter = true)
	String MICROCAT_ENABLED = "company[{company}].microcat.enabled";
}
