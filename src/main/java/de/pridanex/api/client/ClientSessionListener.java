package de.pridanex.api.client;

/**
 * Wird über An- und Abmeldungen an einer {@link ClientSession} und über deren Ende benachrichtigt.
 */
public interface ClientSessionListener {

	void userLoggedIn(ClientSession clientSession, LoginSession loginSession);

	void userLoggedOut(ClientSession clientSession, LoginSession loginSession);

	/**
	 * Ends the client session as a whole, unlike userLoggedOut, which ends one login within it.
	 */
	void sessionClosed(ClientSession clientSession);
}
