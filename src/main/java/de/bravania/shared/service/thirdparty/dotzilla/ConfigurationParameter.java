/*
 * Declares the per-company keys of one dynamic service: an enable flag defaulting to "false", a
 * customer number, and connection data made of host, port, user name and password. Each key
 * contains the {company} placeholder.
 */
package de.bravania.shared.service.thirdparty.dotzilla;

import de.bravania.shared.config.Parameter;
import de.bravania.shared.service.AbstractDynamicServiceConfigurationParameter;

/**
 * Konfigurationsparameter des Service CarGate
 */
public interface ConfigurationParameter extends AbstractDynamicServiceConfigurationParameter {

	@Parameter(defaultValue = "false", companyParameter = true)
	String CARGATE_ENABLED = "company[{company}].cargate.enabled";

	@Parameter(companyParameter = true)
	String CARGATE_CUSTOMER_NUMBER = "company[{company}].cargate.customer-number";

	@Parameter(companyParameter = true)
	String CARGATE_HOST = "company[{company}].cargate.host";

	/**
	 * Only the port has a default that is not a boolean, given as the text "21". Host, customer
	 * number, user name and password have no default.
	 */
	@Parameter(defaultValue = "21", companyParameter = true)
	String CARGATE_PORT = "company[{company}].cargate.port";

	@Parameter(companyParameter = true)
	String CARGATE_USERNAME = "company[{company}].cargate.username";

	@Parameter(companyParameter = true)
	String CARGATE_PASSWORD = "company[{company}].cargate.password";
}
