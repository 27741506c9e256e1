/*
 * Implements Service directly instead of extending AbstractDynamicService and returns fixed
 * values: ID M104, a display name, and null for both logger name and configuration-parameter
 * class. The service context is discarded and every lifecycle and configuration callback is empty,
 * so any configuration change is accepted unchecked.
 */
package de.pridanex.core.service.thirdparty.snapon;

import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.Service;
import de.pridanex.core.service.ServiceContext;
import de.bravania.shared.service.AbstractServiceConfigurationParameter;

/**
 * Drittanbieter-Dienst im Kompatibilitätsmodus; er wird nur registriert und über "enabled" gestartet und gestoppt.
 */
public class SnaponService implements Service {

	@Override
	public String getServiceId() {
		return "M104";
	}

	@Override
	public String getServiceName() {
		return "Snap-on";
	}

	@Override
	public String getLoggerName() {
		return null;
	}

	@Override
	public Class<? extends AbstractServiceConfigurationParameter> getConfigurationParameterClass() {
		return null;
	}

	@Override
	public void setServiceContext(ServiceContext serviceContext) {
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
