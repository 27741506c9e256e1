package de.pridanex.api.comm.socket;

/**
 * Socket-Server mit einem Zeilenprotokoll: eine Zeile "SCHLÜSSEL eingabe" geht an den unter dem
 * Schlüssel angemeldeten {@link SimpleLineProtocolHandler}; eine Zeile, die einem Startkommando
 * entspricht, übergibt die Verbindung an den {@link SocketProtocolHandler}.
 */
public interface SocketEngine {

	/**
	 * The handler receives every line whose first word is this key.
	 */
	void addSimpleLineProtocolHandler(String key, SimpleLineProtocolHandler handler);

	void removeSimpleLineProtocolHandler(String key) throws SocketEngineException;

	/**
	 * From the start command on, the handler owns the connection and the line protocol no longer
	 * applies.
	 */
	void addProtocolHandler(String startCommand, SocketProtocolHandler handler) throws SocketEngineException;
}
