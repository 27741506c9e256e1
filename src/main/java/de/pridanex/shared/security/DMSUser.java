/*
 * A User tied to a company number, whose user name appends that number to the login, so one login
 * gets a distinct name for each company.
 */
package de.pridanex.shared.security;

/**
 * Ein im DMS angemeldeter Benutzer einer Firma.
 */
public class DMSUser extends User {

	private static final long serialVersionUID = 1L;

	private final int firma;

	public DMSUser(String userLogin, String name, UserRole userRole, int firma) {
		super(userLogin, name, userRole);
		this.firma = firma;
	}

	public int getFirma() {
		return firma;
	}

	@Override
	public String getUserName() {
		// For login "abc" and firma 3 this returns "abc#3". User.toString shows this value.
		return getUserLogin() + "#" + firma;
	}
}
