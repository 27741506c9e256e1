package de.pridanex.core;

/**
 * Benannter Thread des Servers, z.B. für Shutdown und Neustart.
 */
public class ServerThread extends Thread {

	public ServerThread(String name) {
		super(name);
	}
}
