/*
 * Lists the per-company keys of one dynamic service: an enable flag defaulting to "false", plus a
 * user name and a password with no default. Every key contains {company} and is flagged
 * companyParameter = true.
 */
package de.bravania.shared.service.manufacturer.kia;

import de.bravania.shared.config.Parameter;
import de.bravania.shared.service.AbstractDynamicServiceConfigurationParameter;

/**
 * Konfigurationsparameter des Service Kia
 */
public interface ConfigurationParameter extends AbstractDynamicServiceConfigurationParameter {

	@Parameter(defaultValue = "false", companyParameter = true)
	String IRIS_ENABLED = "company[{company}].myconnect.iris.enabled";

	@Parameter(companyParameter = true)
	String IRIS_SFTP_USERNAME = "company[{company}].myconnect.iris.sftp-username";

	@Parameter(companyParameter = true)
	String IRIS_SFTP_PASSWORD = "company[{company}].myconnect.iris.sftp-password";
}
