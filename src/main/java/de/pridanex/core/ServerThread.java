package de.pridanex.core;

/**
 * Benannter Thread des Servers, z.B. für Shutdown und Neustart.
 */
public class ServerThread extends Thread {

	/**
	 * The name shows up in the logs, e.g. in the uncaught exceptions logged by ExceptionHandler.
	 */
	public ServerThread(String name) {
		super(name);
		// Nicht vom startenden Thread (z.B. einer Socket-Verbindung) erben: der Shutdown läuft bis zum Ende
		setDaemon(false);
	}
}
