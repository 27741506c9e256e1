package de.bravania.shared.service.manufacturer.fca;

import de.bravania.shared.config.Parameter;
import de.bravania.shared.service.AbstractServiceConfigurationParameter;

/**
 * Konfigurationsparameter des FCA Service
 */
public interface ConfigurationParameter extends AbstractServiceConfigurationParameter {

	/**
	 * SERVICE_ID must stay unique across the manufacturer packages; these files use M011, M012,
	 * M015 and M017.
	 */
	String SERVICE_ID = "M011";

	String SERVICE_NAME = "Schnittstellenpaket FCA";

	/** Diagnose- und Tester-Schnittstelle (MiMaKA) aktivieren ja/nein */
	 @Parameter(defaultValue = "false")
	 String PRIM_ENABLE = "prim.enabled";
	
	/** DDU Benutzername */
	 @Parameter
	 String DDU_USER = "ddu.user";

	/** DDU Kennwort */
	 @Parameter
	 String DDU_PASS = "ddu.pass";

	
	/** Sincom */
	 @Parameter
	 String SINCOM = "sincom";
}
