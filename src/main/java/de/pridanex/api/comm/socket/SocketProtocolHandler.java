package de.pridanex.api.comm.socket;

/**
 * Übernimmt eine Socket-Verbindung der {@link SocketEngine}, sobald die Gegenstelle das Startkommando
 * sendet, und führt sie in seinem eigenen Protokoll weiter.
 */
public interface SocketProtocolHandler {

	/**
	 * startCommand is the line that caused the hand-over. From then on the handler reads and
	 * writes the connection.
	 */
	void forwardCommunication(String startCommand, ClientSocketConnection clientConnection) throws SocketProtocolException;

	/** Die Socket-Engine wird beendet */
	void shutdownHandler();
}
