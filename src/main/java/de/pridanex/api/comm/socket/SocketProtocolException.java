package de.pridanex.api.comm.socket;

/**
 * Fehler in einem Protokoll, das eine Socket-Verbindung übernommen hat.
 */
public class SocketProtocolException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Raised inside a protocol that has taken over a connection through its start command.
	 */
	public SocketProtocolException(String message) {
		super(message);
	}
}
