/*
 * Holds one employee's presence state and converts it to and from JSON. It borrows the date
 * helpers of MessageDto, so onlineSince travels as epoch milliseconds or JSON null.
 */
package de.bravania.shared.dto.message;

import java.util.Date;

import org.json.JSONObject;

/**
 * Präsenz-Status eines Mitarbeiters im Nachrichtensystem (0 = offline, 1-4 und 9 vom Client
 * setzbar)
 */
public class PresenceStateDto {

	private int firma;
	private int mitarbeiterId;
	private int state;
	private String message;
	private Date onlineSince;

	/**
	 * Stricter than MessageDto.parseMessage: firma, mitarbeiterId and state are required, and
	 * getInt throws a JSONException when one of them is missing or not numeric. The state is taken
	 * as given, with no range check.
	 */
	public static PresenceStateDto parseMessage(JSONObject o) {
		PresenceStateDto p = new PresenceStateDto();
		p.firma = o.getInt("firma");
		p.mitarbeiterId = o.getInt("mitarbeiterId");
		p.state = o.getInt("state");
		p.message = o.optString("message", null);
		p.onlineSince = MessageDto.toDate(o, "onlineSince");
		return p;
	}

	public JSONObject toJSON() {
		return new JSONObject().put("firma", firma).put("mitarbeiterId", mitarbeiterId).put("state", state)
				.put("message", message == null ? JSONObject.NULL : message).put("onlineSince", MessageDto.fromDate(onlineSince));
	}

	public int getFirma() {
		return firma;
	}

	public void setFirma(int firma) {
		this.firma = firma;
	}

	public int getMitarbeiterId() {
		return mitarbeiterId;
	}

	public void setMitarbeiterId(int mitarbeiterId) {
		this.mitarbeiterId = mitarbeiterId;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setOnlineSince(Date onlineSince) {
		this.onlineSince = onlineSince;
	}

	@Override
	public String toString() {
		// Returns toJSON as compact text. There is no getter for onlineSince, so this text is the
		// only way to read that value back.
		return toJSON().toString();
	}
}
