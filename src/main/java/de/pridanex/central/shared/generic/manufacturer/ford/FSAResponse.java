/*
 * Holds the result of a field-campaign lookup and converts it from and to JSON; parse and toJSON
 * use the same keys, so a response survives a round trip.
 */
package de.pridanex.central.shared.generic.manufacturer.ford;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Antwort des Central-Servers auf {@link FSARequest}: Liste der Feldaktionen oder Fehlercode und
 * Fehlernachricht (Fehlercode 0 = kein Fehler).
 */
public class FSAResponse {

	/** Eine Feldaktion (Nummer und Meldungstext) */
	public static class FSA {
		private final String campNbr;
		private final String campMsgText;

		public FSA(String campNbr, String campMsgText) {
			this.campNbr = campNbr;
			this.campMsgText = campMsgText;
		}

		public String getCampNbr() {
			return campNbr;
		}

		public String getCampMsgText() {
			return campMsgText;
		}
	}

	private int errorCode;
	private String errorMessage;
	private final List<FSA> fsaList = new ArrayList<>();

	public static FSAResponse parse(JSONObject json) {
		FSAResponse response = new FSAResponse();
		// A missing errorCode counts as 0, so isError is false; missing strings become null.
		response.errorCode = json.optInt("errorCode", 0);
		response.errorMessage = json.optString("errorMessage", null);
		JSONArray list = json.optJSONArray("fsaList");
		if (list != null) {
			for (int i = 0; i < list.length(); i++) {
				// getJSONObject throws a JSONException when a list entry is not an object.
				JSONObject fsa = list.getJSONObject(i);
				response.fsaList.add(new FSA(fsa.optString("campNbr", null), fsa.optString("campMsgText", null)));
			}
		}
		return response;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("errorCode", errorCode);
		// A null message or campaign field drops its key, and parse reads the absent key back as
		// null.
		json.put("errorMessage", errorMessage);
		JSONArray list = new JSONArray();
		for (FSA fsa : fsaList) {
			list.put(new JSONObject().put("campNbr", fsa.campNbr).put("campMsgText", fsa.campMsgText));
		}
		json.put("fsaList", list);
		return json;
	}

	public boolean isError() {
		return errorCode != 0;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public List<FSA> getFsaList() {
		// Read-only view; only parse fills the list, by way of the private field.
		return Collections.unmodifiableList(fsaList);
	}
}
