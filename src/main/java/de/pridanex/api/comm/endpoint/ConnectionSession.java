package de.pridanex.api.comm.endpoint;

import java.net.SocketAddress;
import java.util.function.Consumer;

/**
 * Eine Verbindung zwischen Server und Client. Beide Seiten können über sie Methoden der Services der
 * Gegenstelle aufrufen; zur Verbindung lassen sich Attribute ablegen.
 */
public interface ConnectionSession {

	/**
	 * Calls to the remote side are only possible while the state is ESTABLISHED.
	 */
	ConnectionState getConnectionState();

	SocketAddress getRemoteSocketAddress();

	/**
	 * Returns null when no attribute is stored under the key.
	 */
	Object getSessionAttribute(String key);

	/** Setzt ein Attribut; null entfernt es */
	void setSessionAttribute(String key, Object value);

	/**
	 * Listeners hear every state change, including the final CLOSED or STOPPED.
	 */
	void addConnectionStateListener(ConnectionStateListener listener);

	void removeConnectionSessionListener(ConnectionStateListener listener);

	/**
	 * Ruft eine Methode eines Services der Gegenstelle auf und wartet auf deren Antwort.
	 *
	 * @throws ServiceException     die Methode meldete einen Fehler
	 * @throws RemoteException      die Verbindung besteht nicht oder brach vor der Antwort ab
	 * @throws InterruptedException das Warten wurde unterbrochen
	 */
	byte[] callRemoteMethod(String serviceName, short methodId, byte[] data) throws ServiceException, RemoteException, InterruptedException;

	/**
	 * Ruft eine Methode eines Services der Gegenstelle auf, ohne zu warten. Ist ein Callback angegeben,
	 * erhält er die Antwort; ohne Callback wird keine Antwort gesendet.
	 *
	 * @throws RemoteException die Verbindung besteht nicht
	 */
	void callRemoteMethodAsync(String serviceName, short methodId, byte[] data, Consumer<byte[]> callback) throws RemoteException;

	/** Beendet die Verbindung ordentlich */
	void close();
}
