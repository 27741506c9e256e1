/*
 * Holds one COBOL call parameter as a type name and a text value, read in bulk from a JSON array
 * and written back as a JSON object.
 */
package de.bravania.shared.dto;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parameter eines COBOL-Programmaufrufs: Typ ("string", "int", "integer") und Wert als Text
 */
public class CobolParameterDto {

	private String type;
	private String value;

	/**
	 * Every array element must be an object with a "type", else org.json throws; a missing "value"
	 * becomes an empty string, e.g. {"type":"int"} gives type int and value "". An empty array
	 * yields an empty result.
	 */
	public static CobolParameterDto[] parseCobolParameter(JSONArray array) {
		CobolParameterDto[] result = new CobolParameterDto[array.length()];
		for (int i = 0; i < result.length; i++) {
			JSONObject o = array.getJSONObject(i);
			result[i] = new CobolParameterDto();
			result[i].type = o.getString("type");
			result[i].value = o.optString("value", "");
		}
		return result;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public JSONObject toJSON() {
		return new JSONObject().put("type", type).put("value", value);
	}
}
