package de.lanvotix.generic;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Antwort auf eine {@link GenericRequest}: <code>{"response":{...}}</code>. Eine Antwort mit
 * "error" ist ein Fehler und wird beim Lesen als {@link GenericException} geworfen.
 */
public class GenericResponse {

	private final JSONObject response;

	public GenericResponse(JSONObject response) {
		this.response = response == null ? new JSONObject() : response;
	}

	/**
	 * @throws GenericException wenn die Antwort einen Fehler meldet oder kein gültiges JSON ist
	 */
	public static GenericResponse parseFrom(String json) throws GenericException {
		JSONObject o;
		try {
			o = new JSONObject(json);
		} catch (JSONException | NullPointerException e) {
			throw new GenericException("Ungültige generische Antwort: " + e.getMessage(), e);
		}
		// Any object carrying "error" is thrown, even if it also has "response".
		if (o.has("error"))
			throw GenericException.fromJSON(o);
		// A missing "response" becomes an empty object.
		return new GenericResponse(o.optJSONObject("response"));
	}

	public JSONObject getResponse() {
		return response;
	}

	public JSONObject toJSON() {
		return new JSONObject().put("response", response);
	}

	@Override
	public String toString() {
		return toJSON().toString();
	}
}
