/*
 * Immutable result of a DMS login. AbstractCobolProxy.login fills it with a DMSUser, an
 * EmployeeDto built from the login data, and a LoginInfosDto on which only the DMS session id is
 * set.
 */
package de.pridanex.core.dms;

import de.pridanex.shared.security.User;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.shared.dto.LoginInfosDto;

/**
 * Ergebnis einer Anmeldung am DMS: Benutzer, Mitarbeiter und die Anmeldeinformationen des DMS
 */
public class LoginResults {

	private final User user;
	private final EmployeeDto mitarbeiter;
	private final LoginInfosDto loginInfos;

	public LoginResults(User user, EmployeeDto mitarbeiter, LoginInfosDto loginInfos) {
		this.user = user;
		this.mitarbeiter = mitarbeiter;
		this.loginInfos = loginInfos;
	}

	public User getUser() {
		return user;
	}

	public EmployeeDto getMitarbeiter() {
		return mitarbeiter;
	}

	public LoginInfosDto getLoginInfos() {
		return loginInfos;
	}
}
