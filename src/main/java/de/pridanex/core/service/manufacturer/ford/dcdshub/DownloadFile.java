package de.pridanex.core.service.manufacturer.ford.dcdshub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Eintrag der Antwort von "listFileId": eine Nachricht und die Namen ihrer noch verfügbaren Chunks.
 */
public class DownloadFile {

	private final String messageId;
	private final int chunkCount;
	private final String[] chunkNames;

	private DownloadFile(String messageId, int chunkCount, String[] chunkNames) {
		this.messageId = messageId;
		this.chunkCount = chunkCount;
		this.chunkNames = chunkNames;
	}

	/**
	 * Erwartet "messageId", "chunkCount" und "chunkNames"; fehlt "chunkCount", gilt die Anzahl der
	 * genannten Chunks.
	 */
	public static DownloadFile parse(JSONObject json) {
		// A missing "chunkNames" gives an empty array rather than null.
		JSONArray names = json.optJSONArray("chunkNames");
		String[] chunkNames = new String[names == null ? 0 : names.length()];
		for (int i = 0; i < chunkNames.length; i++) {
			chunkNames[i] = names.getString(i);
		}
		// "messageId" is required, and getString throws a JSONException if it is absent. Without
		// "chunkCount" the count equals the number of names, e.g. 3 names give 3.
		return new DownloadFile(json.getString("messageId"), json.optInt("chunkCount", chunkNames.length), chunkNames);
	}

	public String getMessageId() {
		return messageId;
	}

	public int getChunkCount() {
		return chunkCount;
	}

	/**
	 * Returns the internal array, so changes made by the caller are seen by this object.
	 */
	public String[] getChunkNames() {
		return chunkNames;
	}
}
