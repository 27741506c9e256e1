package de.pridanex.api.comm.endpoint;

/**
 * Wird über Zustandswechsel einer {@link ConnectionSession} benachrichtigt.
 */
public interface ConnectionStateListener {

	/**
	 * Called on the thread that caused the change. SocketConnectionSession logs a RuntimeException
	 * from here and still notifies the remaining listeners.
	 */
	void connectionStateChanged(ConnectionSession connectionSession, ConnectionState previousState, ConnectionState newState);
}
