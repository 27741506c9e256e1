package de.pridanex.api.comm;

import de.pridanex.api.comm.endpoint.CommEngine;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.ConnectionState;
import de.pridanex.api.comm.endpoint.ProtocolServer;
import de.pridanex.api.comm.endpoint.SocketConnectionSession;
import de.pridanex.api.comm.endpoint.server.ServerCommEngine;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Erzeugt die Endpunkte der Kommunikation zwischen Server und Arbeitsstationen.
 */
public final class CommunicationManager {

	private CommunicationManager() {
	}

	/**
	 * Belegt den Port für einen Comm-Server; Verbindungen nimmt er erst nach
	 * {@link ServerCommEngine#startEngine()} an.
	 */
	public static ServerCommEngine createServerCommEngine(int port, String protocolName) throws IOException {
		// The ServerSocket binds at once, so a port in use throws IOException here, before any
		// engine starts.
		return new ServerCommEngine(new ServerSocket(port), protocolName);
	}

	/**
	 * Verbindet sich als Client mit einem Comm-Server. Die Services in {@code localServices} kann der
	 * Server über die Verbindung aufrufen.
	 *
	 * @throws IOException keine Verbindung oder ein anderes Protokoll als {@code protocolName}
	 */
	public static ConnectionSession connect(String host, int port, String protocolName, ProtocolServer localServices) throws IOException {
		// The constructor connects. A failure throws before the try, when there is no socket to
		// close yet.
		Socket socket = new Socket(host, port);
		try {
			// Disables Nagle's algorithm so small requests and replies go out without delay.
			socket.setTcpNoDelay(true);
			// The server sends its protocol name first. This blocks until it arrives, and throws
			// EOFException if the server closes first.
			String greeting = new DataInputStream(socket.getInputStream()).readUTF();
			if (!greeting.equals(protocolName)) {
				throw new IOException("Unerwartetes Protokoll der Gegenstelle: " + greeting);
			}
			// Daemon threads, so the workers never keep the JVM running.
			ExecutorService executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "CommClient-Worker");
				t.setDaemon(true);
				return t;
			});
			// The engine only hands out the local services the server may call.
			CommEngine engine = () -> localServices;
			SocketConnectionSession session = new SocketConnectionSession(socket, engine, executor);
			// Registered before start, so the executor also shuts down if the connection drops
			// right after starting.
			session.addConnectionStateListener((s, previous, state) -> {
				if (state != ConnectionState.ESTABLISHED) {
					executor.shutdown();
				}
			});
			session.start("CommClient-" + host + ":" + port);
			return session;
		} catch (IOException | RuntimeException e) {
			socket.close();
			throw e;
		}
	}
}
