package de.bravania.shared.service.manufacturer.jlr;

import de.bravania.shared.config.Parameter;
import de.bravania.shared.service.AbstractDynamicServiceConfigurationParameter;

public interface ConfigurationParameter extends AbstractDynamicServiceConfigurationParameter {

	/**
	 * Each brand has its own enable flag and login, so Jaguar and Land Rover are set up separately
	 * within one company.
	 */
	String SERVICE_ID = "M017";

	String SERVICE_NAME = "Schnittstellenpaket JLR";

	/** RIM-Schnittstelle aktivieren */
	@Parameter(defaultValue = "false", companyParameter = true)
	String RIM_ENABLE = "company[{company}].rim.enabled";

	/** VTAB-Schnittstelle aktivieren */
	@Parameter(defaultValue = "false", companyParameter = true)
	String VTAB_ENABLE = "company[{company}].vtab.enabled";

	/** RIM-Schnittstelle für Jaguar aktivieren */
	@Parameter(defaultValue = "false", companyParameter = true)
	String RIM_JAGUAR_ENABLE = "company[{company}].rim.jaguar.enabled";

	/** RIM-Schnittstelle für Jaguar: Benutzername */
	@Parameter(companyParameter = true)
	String RIM_JAGUAR_USERNAME = "company[{company}].rim.jaguar.username";

	/** RIM-Schnittstelle für Jaguar: Kennwort */
	@Parameter(companyParameter = true)
	String RIM_JAGUAR_PASSWORD = "company[{company}].rim.jaguar.password";

	/** RIM-Schnittstelle für Land Rover aktivieren */
	@Parameter(defaultValue = "false", companyParameter = true)
	String RIM_LANDROVER_ENABLE = "company[{company}].rim.landrover.enabled";

	/** RIM-Schnittstelle für Land Rover: Benutzername */
	@Parameter(companyParameter = true)
	String RIM_LANDROVER_USERNAME = "company[{company}].rim.landrover.username";

	/** RIM-Schnittstelle für Land Rover: Kennwort */
	@Parameter(companyParameter = true)
	String RIM_LANDROVER_PASSWORD = "company[{company}].rim.landrover.password";

	/** VTAB-Schnittstelle: Token */
	@Parameter(companyParameter = true)
	String VTAB_TOKEN = "company[{company}].vtab.token";
}
