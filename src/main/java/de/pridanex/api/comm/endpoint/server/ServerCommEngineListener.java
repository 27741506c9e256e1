package de.pridanex.api.comm.endpoint.server;

import de.pridanex.api.comm.endpoint.ConnectionSession;

import java.net.Socket;

/**
 * Wird über eingehende Verbindungen der {@link ServerCommEngine} benachrichtigt.
 */
public interface ServerCommEngineListener {

	/**
	 * Called on the acceptor thread before the greeting. A slow listener delays every further
	 * accept.
	 */
	void clientConnectionInitiated(Socket socket);

	void clientConnectionRejected(Socket socket);

	/** Die Session ist angelegt, aber noch nicht ESTABLISHED: hier angemeldete Listener hören das */
	void clientConnectionAccepted(Socket socket, ConnectionSession connectionSession);
}
