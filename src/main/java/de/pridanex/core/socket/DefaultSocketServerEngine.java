/*
 * Accepts TCP connections on a configured port and serves line-based requests on them. startEngine
 * opens the server socket, registers the port with the server context and starts a daemon acceptor
 * thread that hands each accepted socket to a cached thread pool. shutdownEngine stops the
 * registered protocol handlers, closes the socket so the accept loop ends, and shuts the pool
 * down. On each connection, a first line that matches a start command hands the whole connection
 * to that protocol handler. Otherwise every line goes through processLine to a handler looked up
 * by key, and the reply is written back as one line. The handler maps are concurrent because
 * registration and connection threads use them at the same time.
 */
package de.pridanex.core.socket;

import de.pridanex.api.comm.socket.ClientSocketConnection;
import de.pridanex.api.comm.socket.ProtocolException;
import de.pridanex.api.comm.socket.ProtocolReturn;
import de.pridanex.api.comm.socket.SimpleLineProtocolHandler;
import de.pridanex.api.comm.socket.SocketEngine;
import de.pridanex.api.comm.socket.SocketEngineException;
import de.pridanex.api.comm.socket.SocketProtocolException;
import de.pridanex.api.comm.socket.SocketProtocolHandler;
import de.pridanex.core.ServerContext;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.StateException;
import de.pridanex.shared.UserContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Socket-Server für die Zeilenprotokolle (Port aus 'socket.server.port'). Beginnt die erste Zeile einer
 * Verbindung mit dem Startkommando eines {@link SocketProtocolHandler}, übernimmt dieser die Verbindung.
 * Sonst ist jede Zeile eine Anfrage "ZIEL eingabe" an den {@link SimpleLineProtocolHandler} des Ziels,
 * deren Ergebnis als eine Zeile zurückgeht ("+OK", "-ERR ..." oder die Antwort eines
 * {@link SimpleLineAnswerHandler}). "QUIT" beendet die Verbindung.
 */
public class DefaultSocketServerEngine extends AbstractServerEngine implements SocketEngine {

	private static final Logger LOG = LoggerFactory.getLogger(DefaultSocketServerEngine.class);

	private final ServerContext serverContext;
	/**
	 * Keys are stored upper-cased, so lookups in processLine ignore case. Adding a second handler
	 * under the same key replaces the first.
	 */
	private final Map<String, SimpleLineProtocolHandler> simpleLineHandlers = new ConcurrentHashMap<>();
	/**
	 * Keys are matched exactly, with case, against the trimmed first line of a connection.
	 */
	private final Map<String, SocketProtocolHandler> protocolHandlers = new ConcurrentHashMap<>();
	/**
	 * Both this field and connections stay null until startEngine reaches them, which is why
	 * shutdownEngine checks for null.
	 */
	private ServerSocket serverSocket;
	private ExecutorService connections;

	public DefaultSocketServerEngine(ServerContext serverContext) {
		this.serverContext = serverContext;
	}

	@Override
	public String getEngineName() {
		return "Socket Server Engine";
	}

	@Override
	public void startEngine() throws EngineException, StateException {
		setEngineState(EngineState.STARTING);
		// The port defaults to 9090 and surrounding whitespace is trimmed. A non-numeric value
		// throws NumberFormatException here rather than EngineException.
		int port = Integer.parseInt(serverContext.getServerConfig().getString("socket.server.port", "9090").trim());
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			// FAILED is set before throwing, so the engine state shows why the start stopped.
			setEngineState(EngineState.FAILED);
			throw new EngineException("Der Socket-Server konnte Port " + port + " nicht öffnen: " + e.getLocalizedMessage(), e);
		}
		// The port is registered only after the socket was opened successfully.
		serverContext.addListenerPort(port);
		// Creates threads as connections arrive and reuses idle ones. Every thread is named
		// SocketConnection.
		connections = Executors.newCachedThreadPool(r -> new Thread(r, "SocketConnection"));
		Thread acceptor = new Thread(this::acceptLoop, "SocketServer:" + port);
		// As a daemon, the acceptor does not keep the JVM alive on its own.
		acceptor.setDaemon(true);
		acceptor.start();
		LOG.info("Socket-Server lauscht auf Port " + port);
		setEngineState(EngineState.STARTED);
	}

	@Override
	public void shutdownEngine() throws StateException {
		setEngineState(EngineState.STOPPING);
		// Every registered protocol handler gets shutdownHandler, whether or not it is serving a
		// connection at the moment.
		protocolHandlers.values().forEach(SocketProtocolHandler::shutdownHandler);
		try {
			if (serverSocket != null) {
				// Closing makes a blocked accept() throw SocketException, which lets the acceptor
				// loop see isClosed and end.
				serverSocket.close();
			}
		} catch (IOException e) {
			LOG.warn("Fehler beim Schließen des Socket-Servers: " + e.getLocalizedMessage());
		}
		if (connections != null) {
			// shutdownNow interrupts the connection tasks that are still running.
			connections.shutdownNow();
		}
		setEngineState(EngineState.STOPPED);
	}

	@Override
	public void addSimpleLineProtocolHandler(String key, SimpleLineProtocolHandler handler) {
		simpleLineHandlers.put(key.toUpperCase(), handler);
	}

	@Override
	public void removeSimpleLineProtocolHandler(String key) throws SocketEngineException {
		if (simpleLineHandlers.remove(key.toUpperCase()) == null) {
			throw new SocketEngineException("Kein Zeilenprotokoll '" + key + "' angemeldet");
		}
	}

	@Override
	public void addProtocolHandler(String startCommand, SocketProtocolHandler handler) throws SocketEngineException {
		// putIfAbsent checks and inserts in one atomic step, so of two registrations for the same
		// command only one succeeds and the existing handler is kept.
		if (protocolHandlers.putIfAbsent(startCommand, handler) != null) {
			throw new SocketEngineException("Für '" + startCommand + "' ist bereits ein Protokoll angemeldet");
		}
	}

	private void acceptLoop() {
		// The condition is checked again after each accept. Once the socket is closed, accept
		// throws SocketException, which is swallowed below, and the loop exits.
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				// The acceptor returns straight to accept while the connection is served on a pool
				// thread.
				connections.execute(() -> handleConnection(socket));
			} catch (SocketException e) {
				// Server-Socket wurde geschlossen
			} catch (IOException e) {
				LOG.warn("Fehler beim Annehmen einer Verbindung: " + e.getLocalizedMessage());
			}
		}
	}

	void handleConnection(Socket socket) {
		// The remote address is read before the streams are opened, so it can appear in the
		// warning if opening fails.
		InetSocketAddress remote = (InetSocketAddress) socket.getRemoteSocketAddress();
		ClientSocketConnection connection;
		try {
			connection = new ClientSocketConnection(socket, StandardCharsets.UTF_8);
		} catch (IOException e) {
			LOG.warn("Verbindung von " + remote + " konnte nicht geöffnet werden: " + e.getLocalizedMessage());
			return;
		}
		try {
			// The remote address is set for the whole connection and cleared in the finally block,
			// whichever way the connection ends.
			UserContext.SetRemoteAddress(remote);
			String line = connection.readLine();
			if (line != null) {
				// The first line is trimmed and then compared exactly. For a handler registered
				// under "START", a first line of " START " matches, but "start" does not.
				SocketProtocolHandler protocolHandler = protocolHandlers.get(line.trim());
				if (protocolHandler != null) {
					// The handler receives the trimmed first line and the connection, and it owns
					// the conversation until it returns. After that, the finally block still runs,
					// so the connection ends.
					protocolHandler.forwardCommunication(line.trim(), connection);
					return;
				}
			}
			// A first line that is not a start command is not dropped; it is handled as the first
			// request here. The loop ends at end of stream or on QUIT in any case, and QUIT gets
			// no reply.
			while (line != null && !"QUIT".equalsIgnoreCase(line.trim())) {
				connection.println(processLine(remote, line));
				line = connection.readLine();
			}
		} catch (IOException | SocketProtocolException e) {
			LOG.warn("Verbindung von " + remote + " abgebrochen: " + e.getLocalizedMessage());
		} finally {
			UserContext.Clear();
			// aboard runs on every path, including after a handover and after errors.
			connection.aboard();
		}
	}

	/** Bearbeitet eine Zeile "ZIEL eingabe" und liefert die Antwortzeile */
	String processLine(InetSocketAddress remote, String line) {
		String trimmed = line.trim();
		// The line is split at its first space only. "ABC one two" yields target "ABC" and input
		// "one two"; "ABC" alone yields input "".
		int space = trimmed.indexOf(' ');
		String target = space < 0 ? trimmed : trimmed.substring(0, space);
		String input = space < 0 ? "" : trimmed.substring(space + 1).trim();
		// Upper-casing matches the normalisation done when handlers are added. The handler still
		// receives target in its original case.
		SimpleLineProtocolHandler handler = simpleLineHandlers.get(target.toUpperCase());
		if (handler == null) {
			// An unknown target gets an error line, and the connection stays open for further
			// requests.
			return ProtocolReturn.ErrorReturn("Unbekanntes Protokoll: " + target).toString();
		}
		try {
			// An answer handler's string is sent as it is. Other handlers return a ProtocolReturn,
			// which is sent via toString.
			if (handler instanceof SimpleLineAnswerHandler) {
				return ((SimpleLineAnswerHandler) handler).answer(remote, UserContext.GetUser(), target, input);
			}
			return handler.protocolHandle(remote, UserContext.GetUser(), target, input).toString();
		} catch (ProtocolException e) {
			return ProtocolReturn.ErrorReturn(e.getLocalizedMessage()).toString();
		} catch (RuntimeException e) {
			LOG.error("Fehler im Zeilenprotokoll '" + target + "'", e);
			return ProtocolReturn.ErrorReturn(e.toString()).toString();
		}
	}
}
