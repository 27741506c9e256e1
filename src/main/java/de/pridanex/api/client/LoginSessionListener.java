package de.pridanex.api.client;

/**
 * Wird über das Ende einer {@link LoginSession} benachrichtigt.
 */
public interface LoginSessionListener {

	/**
	 * Takes only the LoginSession; the ClientSession is available through getClientSession.
	 */
	void sessionClosed(LoginSession loginSession);
}
