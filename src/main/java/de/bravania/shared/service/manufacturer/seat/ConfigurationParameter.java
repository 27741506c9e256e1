/*
 * Declares the per-company configuration keys of one dynamic service. There are two identifiers,
 * three feature flags defaulting to "false", and a data-transfer group with connection type,
 * login, password and a transfer time window. All keys contain {company} and are flagged
 * companyParameter = true.
 */
package de.bravania.shared.service.manufacturer.seat;

import de.bravania.shared.config.Parameter;
import de.bravania.shared.service.AbstractDynamicServiceConfigurationParameter;

/**
 * Konfigurationsparameter des Service Seat
 */
public interface ConfigurationParameter extends AbstractDynamicServiceConfigurationParameter {

	@Parameter(companyParameter = true)
	String COUNTRYCODE = "company[{company}].countrycode";

	@Parameter(companyParameter = true)
	String PARTNERCODE = "company[{company}].partnercode";

	/**
	 * These three flag keys end in ".enable" rather than ".enabled" as in the other services, so
	 * lookups must use exactly this text.
	 */
	@Parameter(defaultValue = "false", companyParameter = true)
	String AUTOPART_ENABLE = "company[{company}].autopart.enable";

	@Parameter(defaultValue = "false", companyParameter = true)
	String DSMARIA_ENABLE = "company[{company}].dsmaria.enable";

	@Parameter(defaultValue = "false", companyParameter = true)
	String DATATRANSFER_ENABLE = "company[{company}].datatransfer.enable";

	/** INTERNET oder EXTRANET */
	@Parameter(companyParameter = true)
	String DATATRANSFER_WAN_TYPE = "company[{company}].datatransfer.wan-type";

	@Parameter(companyParameter = true)
	String DATATRANSFER_SFTP_LOGIN = "company[{company}].datatransfer.sftp.login";

	@Parameter(companyParameter = true)
	String DATATRANSFER_SFTP_PASSWORD = "company[{company}].datatransfer.sftp.password";

	/**
	 * transfertime-from and transfertime-to bound a time window. Neither has a default, and no
	 * format is fixed in this interface.
	 */
	@Parameter(companyParameter = true)
	String DATATRANSFER_TRANSFERTIME_FROM = "company[{company}].datatransfer.transfertime-from";

	@Parameter(companyParameter = true)
	String DATATRANSFER_TRANSFERTIME_TO = "company[{company}].datatransfer.transfertime-to";
}
