package de.pridanex.shared.security;

/**
 * Rollen eines Benutzers, aufsteigend nach Berechtigung: eine Rolle umfasst die Rechte aller
 * vorangehenden.
 */
public enum UserRole {
	/**
	 * The declared order is the permission order, so reordering or inserting constants changes
	 * what includes() grants.
	 */
	Guest, User, Admin, SuperAdmin;

	/** true, wenn diese Rolle mindestens die Rechte von {@code required} hat */
	public boolean includes(UserRole required) {
		// Admin.includes(User) is true and User.includes(Admin) is false; a role includes itself.
		return compareTo(required) >= 0;
	}
}
