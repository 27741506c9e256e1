package de.pridanex.core.service;

import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.bravania.shared.service.ServiceGlobals;

import org.json.JSONObject;

/**
 * Dynamischer Dienst: bei jedem Start wird eine neue Instanz über den parameterlosen Konstruktor
 * erzeugt, beim Stoppen wird sie verworfen.
 */
public interface DynamicService {

	String getServiceId();

	String getServiceName();

	/**
	 * @return Name des Service-Loggers oder <code>null</code> für den Package-Namen der Klasse
	 */
	String getLoggerName();

	/**
	 * @return Klasse mit den Parameterdefinitionen oder <code>null</code> für die Standardparameter
	 */
	Class<? extends ServiceGlobals> getConfigurationParameterClass();

	/**
	 * Each new instance receives its context here before start, so start and later calls can rely
	 * on it.
	 */
	void setServiceContext(AbstractServiceContext serviceContext);

	void start() throws ServiceException;

	void shutdown();

	void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException;

	/**
	 * @return Bedingungen des Dienstes für den Verbindungsaufbau eines Clients oder <code>null</code>
	 */
	default JSONObject clientConnectServiceCondition(ClientSession clientSession) {
		return null;
	}

	/**
	 * @return Bedingungen des Dienstes für die Anmeldung eines Benutzers oder <code>null</code>
	 */
	default JSONObject clientLoginServiceCondition(LoginSession loginSession) {
		return null;
	}
}
