/*
 * Contract for a part of a dynamic service that its main service starts, stops and reconfigures.
 */
package de.pridanex.core.service;

import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;

import org.json.JSONObject;

/**
 * Teil eines dynamischen Dienstes, der vom Hauptdienst gestartet, gestoppt und konfiguriert wird.
 */
public interface DynamicSubService {

	String getSubServiceId();

	void start() throws ServiceException;

	void shutdown();

	void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException;

	/**
	 * A null result adds no condition for the connecting client. Override it to contribute a JSON
	 * object.
	 */
	default JSONObject clientConnectServiceCondition(ClientSession clientSession) {
		return null;
	}

	default JSONObject clientLoginServiceCondition(LoginSession loginSession) {
		return null;
	}
}
