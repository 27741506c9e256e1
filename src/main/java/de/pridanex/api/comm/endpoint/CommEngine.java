package de.pridanex.api.comm.endpoint;

/**
 * Eine Seite der Kommunikation (Server oder Client) mit ihren lokal angebotenen Services.
 */
public interface CommEngine {

	/**
	 * Incoming calls on every session of this side are dispatched to the services registered here.
	 */
	ProtocolServer getProtocolServer();
}
