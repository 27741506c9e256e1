package de.bravania.shared.service.manufacturer.ford;

import org.json.JSONObject;

/**
 * Anfrage eines Clients (oder des DMS) nach den Field Service Actions (FSA) eines Fahrzeugs:
 * <code>{"vin":"...","orderNr":4711,"writeToDMS":true}</code>. Mit "writeToDMS" erwartet das DMS das
 * Ergebnis zum Auftrag "orderNr".
 */
public class ProxyFSARequest {

	private String vin;
	private int orderNr;
	private boolean writeToDMS;

	public static ProxyFSARequest parse(JSONObject params) {
		ProxyFSARequest request = new ProxyFSARequest();
		// vin is required, and getString throws JSONException when it is missing. orderNr defaults
		// to 0 and writeToDMS to false.
		request.vin = params.getString("vin");
		request.orderNr = params.optInt("orderNr", 0);
		request.writeToDMS = params.optBoolean("writeToDMS", false);
		return request;
	}

	public String getVin() {
		return vin;
	}

	public int getOrderNr() {
		return orderNr;
	}

	public boolean isWriteToDMS() {
		return writeToDMS;
	}
}
