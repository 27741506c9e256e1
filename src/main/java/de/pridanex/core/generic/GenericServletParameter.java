/*
 * Bundles the caller's client and login session with the request's JSON parameters for a
 * GenericServlet. Either session may be null.
 */
package de.pridanex.core.generic;

import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;

import org.json.JSONObject;

/**
 * Parameter einer generischen Anfrage mit der aufrufenden Client- und Login-Session (beide können
 * fehlen, z.B. bei Anfragen über das Zeilenprotokoll).
 */
public class GenericServletParameter {

	private final ClientSession clientSession;
	private final LoginSession loginSession;
	private final JSONObject requestParameter;

	public GenericServletParameter(ClientSession clientSession, LoginSession loginSession, JSONObject requestParameter) {
		this.clientSession = clientSession;
		this.loginSession = loginSession;
		// A null parameter object becomes an empty JSONObject, so getRequestParameter never
		// returns null and toString then prints "{}".
		this.requestParameter = requestParameter != null ? requestParameter : new JSONObject();
	}

	public ClientSession getClientSession() {
		return clientSession;
	}

	public LoginSession getLoginSession() {
		return loginSession;
	}

	public JSONObject getRequestParameter() {
		return requestParameter;
	}

	@Override
	public String toString() {
		return requestParameter.toString();
	}
}
