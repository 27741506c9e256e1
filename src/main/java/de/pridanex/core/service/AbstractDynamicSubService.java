package de.pridanex.core.service;

import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;

import org.json.JSONObject;

/**
 * Basis der Sub-Services mit Zugriff auf den Hauptdienst.
 *
 * @param <T> Typ des Hauptdienstes
 */
public abstract class AbstractDynamicSubService<T extends AbstractDynamicService> implements DynamicSubService {

	protected final T service;

	protected AbstractDynamicSubService(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}

	@Override
	public JSONObject clientConnectServiceCondition(ClientSession clientSession) {
		return null;
	}

	@Override
	public JSONObject clientLoginServiceCondition(LoginSession loginSession) {
		return null;
	}
}
