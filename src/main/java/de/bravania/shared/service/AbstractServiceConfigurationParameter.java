package de.bravania.shared.service;

import de.bravania.shared.config.Parameter;

/**
 * Parameter, die jeder Service in seiner Konfiguration hat
 */
public interface AbstractServiceConfigurationParameter extends ServiceGlobals {

	/** Service aktiviert ja/nein */
	@Parameter(defaultValue = "false")
	String ENABLED = "enabled";

	/** Debugging aktiviert ja/nein */
	@Parameter(defaultValue = "false")
	String DEBUGGING = "debugging";

	/** Log-Level des Service-Loggers */
	@Parameter(defaultValue = "INFO")
	String LOGGER_LEVEL = "logger.level";
}
