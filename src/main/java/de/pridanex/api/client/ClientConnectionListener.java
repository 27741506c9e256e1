package de.pridanex.api.client;

/**
 * Wird benachrichtigt, wenn sich ein Client mit dem Server verbindet oder die Verbindung trennt.
 */
public interface ClientConnectionListener {

	void clientConnected(ClientSession clientSession);

	/**
	 * Receives the same ClientSession type as clientConnected, so a listener can pair both calls
	 * by session.
	 */
	void clientDisconnected(ClientSession clientSession);
}
