package de.pridanex.core.service;

import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.bravania.shared.service.AbstractServiceConfigurationParameter;

/**
 * Dienst im Kompatibilitätsmodus: die Instanz lebt so lange wie ihr {@link ServiceContext} und wird
 * über den Parameter "enabled" der Konfiguration gestartet und gestoppt.
 */
public interface Service {

	String getServiceId();

	String getServiceName();

	/**
	 * @return Name des Service-Loggers oder <code>null</code> für den Package-Namen der Klasse
	 */
	String getLoggerName();

	/**
	 * @return Klasse mit den Parameterdefinitionen oder <code>null</code> für die Standardparameter
	 */
	Class<? extends AbstractServiceConfigurationParameter> getConfigurationParameterClass();

	void setServiceContext(ServiceContext serviceContext);

	void initialize() throws ServiceException;

	/**
	 * The instance lives as long as its context and is switched by "enabled", so start and
	 * shutdown may run several times on one instance.
	 */
	void start() throws ServiceException;

	void shutdown();

	void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException;
}
