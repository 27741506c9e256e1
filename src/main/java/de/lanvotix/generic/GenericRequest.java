/*
 * Models a call of a named method on a named service with JSON parameters. It is built in code or
 * parsed from text, and toJSON writes it back. Service and method are fixed at construction and
 * checked for null. params is never null, because every path that sets it substitutes an empty
 * object.
 */
package de.lanvotix.generic;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generische Anfrage an einen Dienst: <code>{"service":"core","method":"...","params":{...}}</code>
 */
public class GenericRequest {

	private final String service;
	private final String method;
	private JSONObject params;

	public GenericRequest(String service, String method) {
		this(service, method, new JSONObject());
	}

	private GenericRequest(String service, String method, JSONObject params) {
		if (service == null || method == null)
			throw new IllegalArgumentException("Service und Methode müssen angegeben werden");
		this.service = service;
		this.method = method;
		this.params = params == null ? new JSONObject() : params;
	}

	public static GenericRequest build(String service, String method, JSONObject params) {
		return new GenericRequest(service, method, params);
	}

	/**
	 * Liest eine Anfrage aus ihrer JSON-Form
	 *
	 * @throws GenericException wenn der Text keine gültige Anfrage ist
	 */
	public static GenericRequest parseFrom(String json) throws GenericException {
		try {
			JSONObject o = new JSONObject(json);
			// optJSONObject yields null when params is absent or not an object, and the
			// constructor replaces that with an empty object. A missing service or method makes
			// getString throw.
			return new GenericRequest(o.getString("service"), o.getString("method"), o.optJSONObject("params"));
		} catch (JSONException | IllegalArgumentException e) {
			throw new GenericException("Ungültige generische Anfrage: " + e.getMessage(), e);
		}
	}

	/** Setzt einen Parameter der Anfrage */
	public GenericRequest put(String key, Object value) {
		// Writes into the held params object itself, which getParams and setParams share with
		// callers, so changes on either side are visible. A null value removes the key.
		params.put(key, value);
		return this;
	}

	public void setParams(JSONObject params) {
		this.params = params == null ? new JSONObject() : params;
	}

	public String getService() {
		return service;
	}

	public String getMethod() {
		return method;
	}

	public JSONObject getParams() {
		return params;
	}

	public JSONObject toJSON() {
		return new JSONObject().put("service", service).put("method", method).put("params", params);
	}

	@Override
	public String toString() {
		return toJSON().toString();
	}
}
