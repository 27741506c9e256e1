/*
 * Gathers details of a connected client through setters and renders them as one JSON object with
 * its login sessions nested in an array. Each login session is converted to JSON when added, so
 * its state at that moment is what gets rendered. The connection time is written as milliseconds
 * since 1970.
 */
package de.bravania.shared.dto;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Informationen zu einer verbundenen Station (Client) mit ihren Anmeldungen
 */
public class ClientSessionDto {

	private String clientName;
	private String hostName;
	private String remoteAddress;
	private int remotePort;
	private String userName;
	private Date connectedSince;
	private boolean hostLicenseInUse;
	private String clientUUID;
	private final JSONArray loginSessions = new JSONArray();

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setConnectedSince(Date connectedSince) {
		this.connectedSince = connectedSince;
	}

	public void setHostLicenseInUse(boolean hostLicenseInUse) {
		this.hostLicenseInUse = hostLicenseInUse;
	}

	public void setClientUUID(String clientUUID) {
		this.clientUUID = clientUUID;
	}

	public void addLoginSessionInfo(LoginSessionDto loginSession) {
		loginSessions.put(loginSession.toJSON());
	}

	public JSONObject toJSON() {
		// org.json removes a key put with a null value, so a null connectedSince and any unset
		// string field are left out of the object entirely, while remotePort and hostLicenseInUse
		// always appear, with 0 and false when never set.
		return new JSONObject().put("clientName", clientName).put("hostName", hostName).put("remoteAddress", remoteAddress)
				.put("remotePort", remotePort).put("userName", userName)
				.put("connectedSince", connectedSince == null ? null : connectedSince.getTime())
				.put("hostLicenseInUse", hostLicenseInUse).put("clientUUID", clientUUID).put("loginSessions", loginSessions);
	}
}
