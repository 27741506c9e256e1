package de.pridanex.api.comm.socket;

/**
 * Fehler der Socket-Engine, z.B. beim An- oder Abmelden eines Protokoll-Handlers.
 */
public class SocketEngineException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Signals a failure while adding or removing a handler, not a failure of a connection.
	 */
	public SocketEngineException(String message) {
		super(message);
	}
}
