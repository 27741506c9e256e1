/*
 * Answers discovery datagrams on a configured UDP port. startEngine binds the socket, registers
 * the port and starts a daemon receiver thread. receiveLoop ignores every packet except the exact
 * discovery text and replies to the sender with JSON built by discoveryAnswer. shutdownEngine
 * closes the socket, which ends the loop.
 */
package de.pridanex.core.socket.udp;

import de.pridanex.core.ServerContext;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.StateException;
import de.pridanex.core.statics.ServerConstants;
import de.pridanex.core.utils.Utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Beantwortet die Server-Suche der Arbeitsstationen per UDP (Port aus 'udp.server.port'): auf ein
 * Paket "PRIDANEX_DISCOVER" antwortet der Server mit Hostname, Client-Port und Version als JSON.
 */
public class UDPServerEngine extends AbstractServerEngine {

	private static final Logger LOG = LoggerFactory.getLogger(UDPServerEngine.class);

	/**
	 * After surrounding whitespace is trimmed, the request must equal this text exactly, with
	 * case.
	 */
	static final String DISCOVER = "PRIDANEX_DISCOVER";

	private final ServerContext serverContext;
	private DatagramSocket socket;

	public UDPServerEngine(ServerContext serverContext) {
		this.serverContext = serverContext;
	}

	@Override
	public String getEngineName() {
		return "UDP Server Engine";
	}

	@Override
	public void startEngine() throws EngineException, StateException {
		setEngineState(EngineState.STARTING);
		// The port defaults to 9091. A non-numeric value throws NumberFormatException rather than
		// EngineException.
		int port = Integer.parseInt(serverContext.getServerConfig().getString("udp.server.port", "9091").trim());
		try {
			socket = new DatagramSocket(port);
		} catch (SocketException e) {
			setEngineState(EngineState.FAILED);
			throw new EngineException("Der UDP-Server konnte Port " + port + " nicht öffnen: " + e.getLocalizedMessage(), e);
		}
		serverContext.addListenerPort(port);
		Thread receiver = new Thread(this::receiveLoop, "UDPServer:" + port);
		receiver.setDaemon(true);
		receiver.start();
		setEngineState(EngineState.STARTED);
	}

	@Override
	public void shutdownEngine() throws StateException {
		setEngineState(EngineState.STOPPING);
		if (socket != null) {
			// Closing unblocks receive with a SocketException, after which isClosed ends the
			// receive loop.
			socket.close();
		}
		setEngineState(EngineState.STOPPED);
	}

	private void receiveLoop() {
		// One buffer is reused for every packet, and datagrams longer than 1024 bytes are cut to
		// that size.
		byte[] buffer = new byte[1024];
		while (!socket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				socket.receive(packet);
				// Decoding stops at getLength, so bytes left over from an earlier, longer packet
				// are never read.
				String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim();
				if (!DISCOVER.equals(request)) {
					continue;
				}
				byte[] answer = discoveryAnswer().getBytes(StandardCharsets.UTF_8);
				// The reply goes back to the sender's own address and port.
				socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
			} catch (SocketException e) {
				// Socket wurde geschlossen
			} catch (IOException | RuntimeException e) {
				LOG.warn("Fehler bei der Beantwortung einer Server-Suche: " + e.getLocalizedMessage());
			}
		}
	}

	String discoveryAnswer() {
		// The port reported is the client engine's port, not this UDP port. The host name falls
		// back to "N/A".
		return new JSONObject()
				.put("host", Utils.getLocalHostName("N/A"))
				.put("port", serverContext.getClientEngine().getServerPort())
				.put("version", ServerConstants.VERSION.toString())
				.toString();
	}
}
