/*
 * Collects what is known about one user's login and renders it as JSON through toJSON. Fields are
 * filled by setters only and there are no getters, so the object is written once and then read out
 * as JSON.
 */
package de.bravania.shared.dto;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Informationen zu einer Anmeldung eines Benutzers
 */
public class LoginSessionDto {

	private int sessionId;
	private String user;
	private String name;
	private Integer companyCode;
	private EmployeeDto employee;
	private Date loggedInSince;
	/**
	 * The array is final and only grows. Each entry is the JSON that the ApplicationSessionDto
	 * returned at the moment it was added.
	 */
	private final JSONArray applicationSessions = new JSONArray();

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * companyCode is an Integer, so it stays null until this setter runs. The setter takes an int,
	 * so once set the value cannot be reset to null.
	 */
	public void setCompanyCode(int companyCode) {
		this.companyCode = companyCode;
	}

	public void setEmployee(EmployeeDto employee) {
		this.employee = employee;
	}

	public void setLoggedInSince(Date loggedInSince) {
		this.loggedInSince = loggedInSince;
	}

	public void addApplicationSessionInfo(ApplicationSessionDto applicationSession) {
		applicationSessions.put(applicationSession.toJSON());
	}

	/**
	 * loggedInSince goes out as epoch milliseconds. Passing null to put makes org.json remove the
	 * key, so a null employee, date, string or company code produces no key at all.
	 */
	public JSONObject toJSON() {
		return new JSONObject().put("sessionId", sessionId).put("user", user).put("name", name).put("companyCode", companyCode)
				.put("employee", employee == null ? null : employee.toJSON())
				.put("loggedInSince", loggedInSince == null ? null : loggedInSince.getTime())
				.put("applicationSessions", applicationSessions);
	}
}
