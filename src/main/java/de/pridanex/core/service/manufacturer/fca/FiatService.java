/*
 * Compatibility-mode service that takes its ID, name and parameter definitions from the shared
 * ConfigurationParameter class. Its lifecycle methods do nothing.
 */
package de.pridanex.core.service.manufacturer.fca;

import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.Service;
import de.pridanex.core.service.ServiceContext;
import de.bravania.shared.service.AbstractServiceConfigurationParameter;
import de.bravania.shared.service.manufacturer.fca.ConfigurationParameter;

/**
 * Schnittstellenpaket FCA im Kompatibilitätsmodus; die Parameter kommen aus {@link ConfigurationParameter}.
 */
public class FiatService implements Service {

	private ServiceContext serviceContext;

	@Override
	public String getServiceId() {
		// ID and name come from the same class as the parameter definitions below, so the three
		// stay in step.
		return ConfigurationParameter.SERVICE_ID;
	}

	@Override
	public String getServiceName() {
		return ConfigurationParameter.SERVICE_NAME;
	}

	@Override
	public String getLoggerName() {
		return null;
	}

	@Override
	public Class<? extends AbstractServiceConfigurationParameter> getConfigurationParameterClass() {
		// A non-null class here replaces the standard parameters with the ones defined in
		// ConfigurationParameter.
		return ConfigurationParameter.class;
	}

	@Override
	public void setServiceContext(ServiceContext serviceContext) {
		this.serviceContext = serviceContext;
	}

	@Override
	public void initialize() {
	}

	@Override
	public void start() {
	}

	@Override
	public void shutdown() {
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
	}
}
