/*
 * Carries one employee of the DMS with id, company code, login, full name, a manufacturer-specific
 * id and a delivery-note notification flag through getters and setters. It is Serializable and
 * also renders itself as JSON under the same field names.
 */
package de.bravania.shared.dto;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Mitarbeiter des DMS
 */
public class EmployeeDto implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private int companyCode;
	private String login;
	private String fullName;
	/** CDS-ID des Mitarbeiters bei Ford */
	private String manufacturerFordCDSId;
	/** Benachrichtigung über eingegangene Lieferscheine */
	private boolean notificationDeliveryNotes;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getCompanyCode() {
		return companyCode;
	}

	public void setCompanyCode(int companyCode) {
		this.companyCode = companyCode;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getManufacturerFordCDSId() {
		return manufacturerFordCDSId;
	}

	public void setManufacturerFordCDSId(String manufacturerFordCDSId) {
		this.manufacturerFordCDSId = manufacturerFordCDSId;
	}

	public boolean isNotificationDeliveryNotes() {
		return notificationDeliveryNotes;
	}

	public void setNotificationDeliveryNotes(boolean notificationDeliveryNotes) {
		this.notificationDeliveryNotes = notificationDeliveryNotes;
	}

	/**
	 * Id, company code and the notification flag always appear; login, full name and the
	 * manufacturer id are dropped from the output when null, because org.json removes keys put
	 * with a null value.
	 */
	public JSONObject toJSON() {
		return new JSONObject().put("id", id).put("companyCode", companyCode).put("login", login).put("fullName", fullName)
				.put("manufacturerFordCDSId", manufacturerFordCDSId).put("notificationDeliveryNotes", notificationDeliveryNotes);
	}
}
