/*
 * Accepts TCP connections in a daemon acceptor thread, greets each socket with the protocol name
 * and wraps it in a SocketConnectionSession that uses this engine's ProtocolServer and shared
 * worker pool. startEngine starts the loop; stopEngine clears running and closes the server socket
 * so the blocked accept fails and the loop ends, then closes each session still listed.
 */
package de.pridanex.api.comm.endpoint.server;

import de.pridanex.api.comm.endpoint.CommEngine;
import de.pridanex.api.comm.endpoint.ConnectionState;
import de.pridanex.api.comm.endpoint.ProtocolServer;
import de.pridanex.api.comm.endpoint.SocketConnectionSession;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-Seite der Kommunikation: nimmt auf dem Port Verbindungen an, begrüßt jede Gegenstelle mit dem
 * Protokollnamen und führt sie als {@link SocketConnectionSession} mit den Services des
 * {@link ProtocolServer}.
 */
public class ServerCommEngine implements CommEngine {

	private static final Logger LOG = LoggerFactory.getLogger(ServerCommEngine.class);

	private final ServerSocket serverSocket;
	private final String protocolName;
	private final ProtocolServer protocolServer = new ProtocolServer();
	/**
	 * Copy-on-write lists let the acceptor thread and the state listeners change them while
	 * stopEngine or the listener loops iterate over a snapshot.
	 */
	private final List<ServerCommEngineListener> listeners = new CopyOnWriteArrayList<>();
	private final List<SocketConnectionSession> sessions = new CopyOnWriteArrayList<>();
	/**
	 * Worker threads are daemons, so a running pool does not keep the JVM alive; the same pool is
	 * handed to every session.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "CommServer-Worker");
		t.setDaemon(true);
		return t;
	});
	private volatile boolean running;

	public ServerCommEngine(ServerSocket serverSocket, String protocolName) {
		this.serverSocket = serverSocket;
		this.protocolName = protocolName;
	}

	@Override
	public ProtocolServer getProtocolServer() {
		return protocolServer;
	}

	public int getLocalPort() {
		return serverSocket.getLocalPort();
	}

	public void addServerCommEngineListener(ServerCommEngineListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/** Beginnt, Verbindungen anzunehmen */
	public synchronized void startEngine() {
		if (running) {
			return;
		}
		running = true;
		Thread acceptor = new Thread(this::acceptLoop, "CommServer-" + serverSocket.getLocalPort());
		acceptor.setDaemon(true);
		acceptor.start();
		LOG.debug("Comm-Server nimmt Verbindungen auf Port " + serverSocket.getLocalPort() + " an");
	}

	/** Schließt den Port und beendet alle Verbindungen ordentlich */
	public synchronized void stopEngine() {
		// Cleared before the socket is closed so that the exception this close raises in accept is
		// not logged as an error.
		running = false;
		try {
			serverSocket.close();
		} catch (IOException e) {
			LOG.debug("Server-Socket konnte nicht geschlossen werden: " + e.getLocalizedMessage());
		}
		for (SocketConnectionSession session : sessions) {
			session.close();
		}
		executor.shutdown();
	}

	private void acceptLoop() {
		while (running) {
			Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				// After stopEngine this branch stays silent and the while test ends the loop;
				// while running, a failed accept is logged and the next accept follows.
				if (running) {
					LOG.error("Fehler beim Annehmen einer Verbindung: " + e.getLocalizedMessage(), e);
				}
				continue;
			}
			for (ServerCommEngineListener listener : listeners) {
				listener.clientConnectionInitiated(socket);
			}
			try {
				// Nagle is off so the short greeting goes out without delay; writeUTF sends a
				// two-byte length and then the name.
				socket.setTcpNoDelay(true);
				DataOutputStream greeting = new DataOutputStream(socket.getOutputStream());
				greeting.writeUTF(protocolName);
				greeting.flush();
				SocketConnectionSession session = new SocketConnectionSession(socket, this, executor);
				sessions.add(session);
				session.addConnectionStateListener((s, previous, state) -> {
					if (state == ConnectionState.CLOSED || state == ConnectionState.STOPPED) {
						sessions.remove(s);
					}
				});
				// Called before start, so listeners can add state listeners to the session in time
				// to see it become ESTABLISHED.
				for (ServerCommEngineListener listener : listeners) {
					listener.clientConnectionAccepted(socket, session);
				}
				session.start("CommSession-" + socket.getRemoteSocketAddress());
			} catch (IOException e) {
				LOG.warn("Verbindung von " + socket.getRemoteSocketAddress() + " abgelehnt: " + e.getLocalizedMessage());
				for (ServerCommEngineListener listener : listeners) {
					listener.clientConnectionRejected(socket);
				}
				try {
					socket.close();
				} catch (IOException e1) {
					LOG.debug(e1.getLocalizedMessage());
				}
			}
		}
	}
}
