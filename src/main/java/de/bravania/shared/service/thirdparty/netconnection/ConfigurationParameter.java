/*
 * Declares the per-company keys of one dynamic service: an enable flag defaulting to "false", plus
 * an FTP user name and password with no default. Each key contains the {company} placeholder and
 * is flagged companyParameter = true.
 */
package de.bravania.shared.service.thirdparty.netconnection;

import de.bravania.shared.config.Parameter;
import de.bravania.shared.service.AbstractDynamicServiceConfigurationParameter;

/**
 * Konfigurationsparameter des Service netconnection
 */
public interface ConfigurationParameter extends AbstractDynamicServiceConfigurationParameter {

	@Parameter(defaultValue = "false", companyParameter = true)
	String NETCONNECTION_ENABLED = "company[{company}].netconnection.enabled";

	@Parameter(companyParameter = true)
	String FTP_USERNAME = "company[{company}].netconnection.ftp.username";

	@Parameter(companyParameter = true)
	String FTP_PASSWORD = "company[{company}].netconnection.ftp.password";
}
