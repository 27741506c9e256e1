package de.pridanex.shared.security;

import java.io.Serializable;

/**
 * Ein Benutzer des Servers. {@link #SYSTEM} ist der Server selbst.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * SuperAdmin, the highest role, so SYSTEM passes every role check.
	 */
	public static final User SYSTEM = new User("SYSTEM", "System", UserRole.SuperAdmin);

	private final String userLogin;
	private final String name;
	private final UserRole userRole;

	public User(String userLogin, String name, UserRole userRole) {
		this.userLogin = userLogin;
		this.name = name;
		this.userRole = userRole;
	}

	/** Anmeldekürzel */
	public String getUserLogin() {
		return userLogin;
	}

	/** Benutzername, unter dem der Benutzer angemeldet ist */
	public String getUserName() {
		return userLogin;
	}

	/** Klarname */
	public String getName() {
		return name;
	}

	public UserRole getUserRole() {
		return userRole;
	}

	@Override
	public String toString() {
		// For SYSTEM this gives "System (SYSTEM)". Subclasses change the part in parentheses by
		// overriding getUserName.
		return name + " (" + getUserName() + ")";
	}
}
