/*
 * Builds the JSON view of one application session: its two ids plus an array of open file handles,
 * each converted to JSON at the moment it is added.
 */
package de.bravania.shared.dto;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Informationen zu einer Anwendung einer Anmeldung, mit ihren geöffneten Dateien
 */
public class ApplicationSessionDto {

	private int applicationSessionId;
	private int applicationId;
	private final JSONArray fileHandles = new JSONArray();

	public void setApplicationSessionId(int applicationSessionId) {
		this.applicationSessionId = applicationSessionId;
	}

	public void setApplicationId(int applicationId) {
		this.applicationId = applicationId;
	}

	/**
	 * Appends the handle's JSON at call time, so later changes to that FileHandleDto don't show up
	 * in toJSON.
	 */
	public void addFileStatusCode(FileHandleDto fileHandle) {
		fileHandles.put(fileHandle.toJSON());
	}

	public JSONObject toJSON() {
		return new JSONObject().put("applicationSessionId", applicationSessionId).put("applicationId", applicationId)
				.put("fileHandles", fileHandles);
	}
}
