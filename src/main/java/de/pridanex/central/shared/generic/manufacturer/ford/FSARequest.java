/*
 * Mutable request bean for a field-campaign lookup by VIN, sent as JSON through toJSON.
 */
package de.pridanex.central.shared.generic.manufacturer.ford;

import org.json.JSONObject;

/**
 * Anfrage an den Central-Server (Ford::WebGOASIS, getFSA): Feldaktionen zu einer VIN.
 */
public class FSARequest {

	private String vin;
	private int employeeId;
	private String userId;
	private String paCode;

	/**
	 * Null string fields are left out, because org.json's put removes a key whose value is null;
	 * employeeId is always written, as 0 if never set.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		json.put("vin", vin);
		json.put("employeeId", employeeId);
		json.put("userId", userId);
		json.put("paCode", paCode);
		return json;
	}

	public String getVin() {
		return vin;
	}

	public void setVin(String vin) {
		this.vin = vin;
	}

	public void setEmployeeId(int employeeId) {
		this.employeeId = employeeId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setPaCode(String paCode) {
		this.paCode = paCode;
	}
}
