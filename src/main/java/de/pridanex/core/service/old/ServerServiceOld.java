package de.pridanex.core.service.old;

import de.pridanex.core.ServerContext;

/**
 * Dienst nach dem alten Muster ohne eigene Konfiguration; er wird von der ServiceEngine immer
 * gestartet.
 */
public abstract class ServerServiceOld {

	/**
	 * Set right after construction, so it is still null inside a subclass constructor.
	 */
	protected ServerContext serverContext;

	void setServerContext(ServerContext serverContext) {
		this.serverContext = serverContext;
	}

	public abstract String getServiceName();

	/**
	 * Optional hook. If it throws, start is never called.
	 */
	public void initialize() throws Exception {
	}

	public abstract void start() throws Exception;

	public abstract void shutdown() throws Exception;
}
