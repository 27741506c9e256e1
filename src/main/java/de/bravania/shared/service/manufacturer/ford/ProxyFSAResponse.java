package de.bravania.shared.service.manufacturer.ford;

import org.json.JSONObject;

import de.lanvotix.generic.GenericServletResponse;

/**
 * Antwort auf eine {@link ProxyFSARequest}: die Antwort des Central-Servers, unverändert an den
 * Client weitergereicht
 */
public class ProxyFSAResponse implements GenericServletResponse {

	private JSONObject data = new JSONObject();

	public void parseJSON(JSONObject json) {
		// The string round trip makes a separate copy, so later changes to json do not alter the
		// response.
		this.data = new JSONObject(json.toString());
	}

	@Override
	public JSONObject toJSON() {
		return data;
	}
}
