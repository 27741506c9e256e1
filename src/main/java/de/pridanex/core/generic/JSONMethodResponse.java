/*
 * A GenericServletResponse backed by one mutable JSONObject. put and append change it and return
 * this for chaining, and toJSON hands out that same object.
 */
package de.pridanex.core.generic;

import de.lanvotix.generic.GenericServletResponse;

import org.json.JSONObject;

/**
 * Antwort einer generischen Methode als JSON-Objekt.
 */
public class JSONMethodResponse implements GenericServletResponse {

	private final JSONObject response;

	public JSONMethodResponse() {
		this(new JSONObject());
	}

	public JSONMethodResponse(JSONObject response) {
		this.response = response;
	}

	public JSONMethodResponse put(String key, Object value) {
		response.put(key, value);
		return this;
	}

	/**
	 * Adds the value to a JSON array under the key, creating the array on first use.
	 */
	public JSONMethodResponse append(String key, Object value) {
		response.append(key, value);
		return this;
	}

	@Override
	public JSONObject toJSON() {
		return response;
	}
}
