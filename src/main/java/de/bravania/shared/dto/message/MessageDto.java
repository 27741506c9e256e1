/*
 * Carries one message between employees and converts it to and from JSON. parseMessage and toJSON
 * use the same keys, and dates pass through the package-level helpers toDate and fromDate, which
 * PresenceStateDto in the same package reuses.
 */
package de.bravania.shared.dto.message;

import java.util.Date;

import org.json.JSONObject;

/**
 * Nachricht zwischen zwei Mitarbeitern. Zeiten werden im JSON als Millisekunden seit 1970
 * übertragen, fehlende als null.
 */
public class MessageDto {

	private int id;
	/** Mitarbeiter-ID des Absenders */
	private int sender;
	/** Mitarbeiter-ID des Empfängers (Besitzer der Nachricht) */
	private int owner;
	private String title;
	private String message;
	private int type;
	private Date sendTime;
	private Date receiveTime;
	private Date seenTime;

	/**
	 * Reads leniently: a missing numeric key becomes 0 and a missing text key becomes null, so an
	 * empty JSON object yields a message with id 0 and no times.
	 */
	public static MessageDto parseMessage(JSONObject o) {
		MessageDto m = new MessageDto();
		m.id = o.optInt("id", 0);
		m.sender = o.optInt("sender", 0);
		m.owner = o.optInt("owner", 0);
		// optString returns the given default for JSON null, so a null title written by toJSON
		// reads back as null rather than as the text "null".
		m.title = o.optString("title", null);
		m.message = o.optString("message", null);
		m.type = o.optInt("type", 0);
		m.sendTime = toDate(o, "sendTime");
		m.receiveTime = toDate(o, "receiveTime");
		m.seenTime = toDate(o, "seenTime");
		return m;
	}

	/**
	 * An absent key and a JSON null both yield null. Any other value must be readable as a long,
	 * otherwise getLong throws a JSONException; for example, 1000 gives a Date one second after
	 * the epoch.
	 */
	static Date toDate(JSONObject o, String key) {
		return o.isNull(key) ? null : new Date(o.getLong(key));
	}

	/**
	 * Writes JSONObject.NULL rather than null so that the key stays in the output, because put
	 * with null would remove it; toDate turns the marker back into null.
	 */
	static Object fromDate(Date d) {
		return d == null ? JSONObject.NULL : d.getTime();
	}

	public JSONObject toJSON() {
		// Every key is always written, with JSONObject.NULL for a null title, message or time, so
		// parseMessage(toJSON()) restores all nine fields.
		return new JSONObject().put("id", id).put("sender", sender).put("owner", owner)
				.put("title", title == null ? JSONObject.NULL : title).put("message", message == null ? JSONObject.NULL : message)
				.put("type", type).put("sendTime", fromDate(sendTime)).put("receiveTime", fromDate(receiveTime))
				.put("seenTime", fromDate(seenTime));
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSender() {
		return sender;
	}

	public void setSender(int sender) {
		this.sender = sender;
	}

	public int getOwner() {
		return owner;
	}

	public void setOwner(int owner) {
		this.owner = owner;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Date getSendTime() {
		return sendTime;
	}

	public void setSendTime(Date sendTime) {
		this.sendTime = sendTime;
	}

	public Date getReceiveTime() {
		return receiveTime;
	}

	public void setReceiveTime(Date receiveTime) {
		this.receiveTime = receiveTime;
	}

	public Date getSeenTime() {
		return seenTime;
	}

	public void setSeenTime(Date seenTime) {
		this.seenTime = seenTime;
	}
}
