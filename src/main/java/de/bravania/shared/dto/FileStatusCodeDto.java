/*
 * Read-only record of a COBOL file status reported by a client, filled only by parseJSON and
 * exposed through getters.
 */
package de.bravania.shared.dto;

import java.util.Date;

import org.json.JSONObject;

/**
 * Ein vom DMS-Client gemeldeter Datei-Statuscode (COBOL FILE STATUS)
 */
public class FileStatusCodeDto {

	private Date time;
	private Integer applicationID;
	private String statusA;
	private String statusB;
	private String datei;
	private String programmName;

	/**
	 * Liest einen Statuscode; "time" in Millisekunden seit 1970
	 */
	public static FileStatusCodeDto parseJSON(JSONObject o) {
		FileStatusCodeDto dto = new FileStatusCodeDto();
		dto.time = new Date(o.getLong("time"));
		dto.applicationID = o.has("applicationID") ? o.getInt("applicationID") : null;
		dto.statusA = o.getString("statusA");
		dto.statusB = o.optString("statusB", null);
		dto.datei = o.getString("datei");
		dto.programmName = o.optString("programmName", null);
		return dto;
	}

	public Date getTime() {
		return time;
	}

	public Integer getApplicationID() {
		return applicationID;
	}

	public String getStatusA() {
		return statusA;
	}

	public String getStatusB() {
		return statusB;
	}

	public String getDatei() {
		return datei;
	}

	public String getProgrammName() {
		return programmName;
	}
}
