package de.bravania.shared.dto;

import org.json.JSONObject;

/**
 * Angaben des DMS zu einer Anmeldung
 */
public class LoginInfosDto {

	/** Stand der Nachtroutine bei deren Freigabe */
	public enum NachtroutineState {
		/** Die Nachtroutine wurde freigegeben */
		FREIGEGEBEN,
		/** Die Nachtroutine läuft noch */
		AKTIV,
		/** Die Nachtroutine ist nicht freigegeben */
		GESPERRT
	}

	private String dmsSessionId;

	public String getDmsSessionId() {
		return dmsSessionId;
	}

	public void setDmsSessionId(String dmsSessionId) {
		this.dmsSessionId = dmsSessionId;
	}

	/**
	 * JSONObject.put drops the key for a null value, so an unset session id is absent from the
	 * JSON.
	 */
	public JSONObject toJSON() {
		return new JSONObject().put("dmsSessionId", dmsSessionId);
	}
}
