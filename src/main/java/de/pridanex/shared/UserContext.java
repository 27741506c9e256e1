package de.pridanex.shared;

import de.pridanex.core.statics.SecurityException;
import de.pridanex.shared.security.User;
import de.pridanex.shared.security.UserRole;

import java.net.InetSocketAddress;

/**
 * Der Benutzer (und seine Gegenstelle), in dessen Auftrag der aktuelle Thread arbeitet. Jeder Thread
 * hat seinen eigenen Kontext; ohne gesetzten Benutzer ist der Thread anonym.
 */
public final class UserContext {

	/**
	 * Each thread sees only its own value. Pooled threads must call Clear when their work ends.
	 */
	private static final ThreadLocal<User> CurrentUser = new ThreadLocal<>();
	private static final ThreadLocal<InetSocketAddress> CurrentRemoteAddress = new ThreadLocal<>();

	private UserContext() {
	}

	public static void SetUser(User user) {
		CurrentUser.set(user);
	}

	public static User GetUser() {
		return CurrentUser.get();
	}

	public static void SetRemoteAddress(InetSocketAddress remoteAddress) {
		CurrentRemoteAddress.set(remoteAddress);
	}

	/** Entfernt Benutzer und Gegenstelle des aktuellen Threads */
	public static void Clear() {
		CurrentUser.remove();
		CurrentRemoteAddress.remove();
	}

	/**
	 * Prüft, ob der Benutzer des aktuellen Threads mindestens die angegebene Rolle hat.
	 *
	 * @throws SecurityException wenn kein Benutzer gesetzt ist oder seine Rolle nicht ausreicht
	 */
	public static void EnsureUserRole(UserRole role) throws SecurityException {
		User user = CurrentUser.get();
		if (user == null) {
			throw new SecurityException("Kein angemeldeter Benutzer: die Rolle " + role + " ist erforderlich");
		}
		// A user with no role fails every check, even one for Guest.
		if (user.getUserRole() == null || !user.getUserRole().includes(role)) {
			throw new SecurityException("Der Benutzer " + user + " hat nicht die erforderliche Rolle " + role);
		}
	}
}
