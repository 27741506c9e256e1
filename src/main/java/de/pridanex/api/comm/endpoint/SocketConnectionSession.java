/*
 * Carries calls between two endpoints over one TCP socket. Outgoing frames are written under a
 * lock on the shared output stream, and one daemon reader thread, started by start(), decodes
 * incoming frames. Replies reach their waiting callers through pendingCalls, keyed by a call id
 * from an increasing counter. Incoming requests run on the executor, which looks up the local
 * service and writes back a RESPONSE or ERROR frame. start() must run first, because sendRequest
 * refuses to send unless the state is ESTABLISHED. terminate() is the one exit path: it ends the
 * state once, closes the socket, fails every pending call and notifies the listeners.
 */
package de.pridanex.api.comm.endpoint;

import de.pridanex.api.comm.endpoint.message.InflowMessage;
import de.pridanex.api.comm.endpoint.service.Service;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link ConnectionSession} über einen TCP-Socket. Jede Nachricht ist ein Rahmen aus
 * <pre>
 * byte typ | int aufruf-id | long zeitstempel des Senders | Inhalt
 *   REQUEST/ASYNC: UTF service | short methode | int länge | bytes
 *   RESPONSE:      int länge (-1 = null) | bytes
 *   ERROR:         int fehlercode | UTF text
 *   CLOSE:         -
 * </pre>
 * Ein Thread liest die Rahmen; eingehende Aufrufe laufen im Executor, damit eine Service-Methode
 * ihrerseits die Gegenstelle aufrufen und deren Antwort erhalten kann.
 */
public class SocketConnectionSession implements ConnectionSession {

	private static final Logger LOG = LoggerFactory.getLogger(SocketConnectionSession.class);

	/**
	 * Frame type bytes, shared with the peer; readLoop treats any other value as an IOException,
	 * which ends the connection as STOPPED.
	 */
	static final byte REQUEST = 1;
	static final byte RESPONSE = 2;
	static final byte ERROR = 3;
	static final byte ASYNC = 4;
	static final byte CLOSE = 5;

	/** Fehlercode für Fehler des Protokolls selbst (unbekannter Service, Laufzeitfehler) */
	public static final int PROTOCOL_ERROR = -100;

	private final Socket socket;
	private final CommEngine commEngine;
	private final ExecutorService executor;
	/**
	 * Only the reader thread reads from in, while callers, executor tasks and close() all write to
	 * out, so every frame is written inside synchronized (out) to keep frames from different
	 * threads from interleaving.
	 */
	private final DataInputStream in;
	private final DataOutputStream out;
	private final Map<String, Object> attributes = new ConcurrentHashMap<>();
	private final List<ConnectionStateListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Calls waiting for a RESPONSE or ERROR frame; an entry leaves when the reader gets its reply,
	 * when its send fails, or when terminate fails it.
	 */
	private final Map<Integer, CompletableFuture<byte[]>> pendingCalls = new ConcurrentHashMap<>();
	/**
	 * Ids start at 1 and are taken for every outgoing REQUEST or ASYNC frame, even an ASYNC frame
	 * that never gets a reply.
	 */
	private final AtomicInteger nextCallId = new AtomicInteger(1);
	/**
	 * Volatile, so calling threads see the state the reader thread sets without taking a lock;
	 * moves into CLOSED or STOPPED go through terminate under synchronized (this).
	 */
	private volatile ConnectionState state = ConnectionState.CONNECTING;

	public SocketConnectionSession(Socket socket, CommEngine commEngine, ExecutorService executor) throws IOException {
		this.socket = socket;
		this.commEngine = commEngine;
		this.executor = executor;
		this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		// Both streams are buffered, which is why every written frame ends with out.flush().
		this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
	}

	/** Setzt die Verbindung auf ESTABLISHED und beginnt, eingehende Rahmen zu lesen */
	public void start(String threadName) {
		// Fires CONNECTING to ESTABLISHED to the listeners before the first frame is read, so
		// sendRequest and readLoop's error logging already see ESTABLISHED.
		setState(ConnectionState.ESTABLISHED);
		Thread reader = new Thread(this::readLoop, threadName);
		// A daemon thread, so an open connection does not keep the JVM running.
		reader.setDaemon(true);
		reader.start();
	}

	@Override
	public ConnectionState getConnectionState() {
		return state;
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return socket.getRemoteSocketAddress();
	}

	@Override
	public Object getSessionAttribute(String key) {
		return attributes.get(key);
	}

	@Override
	public void setSessionAttribute(String key, Object value) {
		// A null value removes the key, because ConcurrentHashMap does not accept null values.
		if (value == null) {
			attributes.remove(key);
		} else {
			attributes.put(key, value);
		}
	}

	@Override
	public void addConnectionStateListener(ConnectionStateListener listener) {
		// Duplicates are ignored, so each listener gets one notification per change.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public void removeConnectionSessionListener(ConnectionStateListener listener) {
		listeners.remove(listener);
	}

	@Override
	public byte[] callRemoteMethod(String serviceName, short methodId, byte[] data) throws ServiceException, RemoteException, InterruptedException {
		CompletableFuture<byte[]> result = new CompletableFuture<>();
		// sendRequest registers the future before writing the frame, so a reply that arrives at
		// once already finds its entry.
		sendRequest(REQUEST, serviceName, methodId, data, result);
		try {
			// Waits with no timeout until a RESPONSE, an ERROR frame or terminate completes the
			// future; after an interrupt, the entry stays in pendingCalls until one of those
			// happens.
			return result.get();
		} catch (ExecutionException e) {
			if (e.getCause() instanceof ServiceException) {
				throw (ServiceException) e.getCause();
			}
			// These futures fail only with a ServiceException from an ERROR frame or a
			// RemoteException from terminate, so the two branches cover every case.
			throw (RemoteException) e.getCause();
		}
	}

	@Override
	public void callRemoteMethodAsync(String serviceName, short methodId, byte[] data, Consumer<byte[]> callback) throws RemoteException {
		// Without a callback the call goes out as ASYNC with no pending entry, and processRequest
		// on the peer sends no reply.
		if (callback == null) {
			sendRequest(ASYNC, serviceName, methodId, data, null);
			return;
		}
		CompletableFuture<byte[]> result = new CompletableFuture<>();
		// With a callback the call goes out as REQUEST so that the peer answers; the callback runs
		// on the executor rather than the reader thread, and a failure is only logged.
		result.whenCompleteAsync((answer, error) -> {
			if (error == null) {
				callback.accept(answer);
			} else {
				LOG.warn("Asynchroner Aufruf " + serviceName + "#" + methodId + " fehlgeschlagen: " + error.getLocalizedMessage());
			}
		}, executor);
		sendRequest(REQUEST, serviceName, methodId, data, result);
	}

	@Override
	public void close() {
		// Only an established session sends CLOSE, so a repeated close() or a close() before
		// start() does nothing.
		if (state != ConnectionState.ESTABLISHED) {
			return;
		}
		try {
			synchronized (out) {
				// CLOSE has call id 0 and no body; the peer's reader then ends with state CLOSED.
				writeHeader(CLOSE, 0);
				out.flush();
			}
		} catch (IOException e) {
			LOG.debug("CLOSE konnte nicht gesendet werden: " + e.getLocalizedMessage());
		}
		// Closing the socket makes our own reader's blocking read fail, and its terminate call
		// then finds CLOSED and returns.
		terminate(ConnectionState.CLOSED);
	}

	private void sendRequest(byte type, String serviceName, short methodId, byte[] data, CompletableFuture<byte[]> result) throws RemoteException {
		if (state != ConnectionState.ESTABLISHED) {
			throw new RemoteException("Keine Verbindung zur Gegenstelle (" + state + ")");
		}
		int callId = nextCallId.getAndIncrement();
		if (result != null) {
			pendingCalls.put(callId, result);
		}
		trace("sende", type, callId, serviceName + "#" + methodId);
		try {
			synchronized (out) {
				// Field order is header, service name, method id, then length-prefixed data;
				// readLoop reads the fields back in exactly this order.
				writeHeader(type, callId);
				out.writeUTF(serviceName);
				out.writeShort(methodId);
				writeData(data);
				out.flush();
			}
		} catch (IOException e) {
			// The entry is removed before terminate, so this call gets the RemoteException thrown
			// below and is not also failed through its future.
			pendingCalls.remove(callId);
			terminate(ConnectionState.STOPPED);
			throw new RemoteException("Fehler beim Senden an die Gegenstelle: " + e.getLocalizedMessage(), e);
		}
	}

	private void writeHeader(byte type, int callId) throws IOException {
		out.writeByte(type);
		out.writeInt(callId);
		// The sender's clock time; the receiving side stores it in the InflowMessage header next
		// to its own receive time.
		out.writeLong(System.currentTimeMillis());
	}

	private void writeData(byte[] data) throws IOException {
		if (data == null) {
			// -1 marks null, which keeps it apart from an empty array of length 0.
			out.writeInt(-1);
		} else {
			out.writeInt(data.length);
			out.write(data);
		}
	}

	private byte[] readData() throws IOException {
		int length = in.readInt();
		if (length < 0) {
			return null;
		}
		// in Blöcken gelesen: der Speicher wächst mit den eintreffenden Bytes, nicht mit der angekündigten Länge
		byte[] data = in.readNBytes(length);
		// readNBytes returns fewer bytes only when the stream ends, for example 40 bytes where 100
		// were announced; this is reported as EOFException so readLoop logs a disconnect.
		if (data.length < length) {
			throw new EOFException();
		}
		return data;
	}

	private void readLoop() {
		// Any way out of the loop other than a CLOSE frame ends the session as STOPPED.
		ConnectionState endState = ConnectionState.STOPPED;
		try {
			while (true) {
				byte type = in.readByte();
				int callId = in.readInt();
				long timestamp = in.readLong();
				long received = System.currentTimeMillis();
				switch (type) {
				case REQUEST:
				case ASYNC: {
					String serviceName = in.readUTF();
					short methodId = in.readShort();
					byte[] data = readData();
					trace("empfange", type, callId, serviceName + "#" + methodId);
					InflowMessage message = new InflowMessage(new InflowMessage.Header(serviceName, methodId, timestamp), data, received);
					// The reader hands the request to the executor, so it keeps reading and can
					// deliver the reply to a service method that itself calls the peer; type ==
					// REQUEST decides whether an answer is written.
					executor.execute(() -> processRequest(type == REQUEST, callId, message));
					break;
				}
				case RESPONSE: {
					byte[] data = readData();
					trace("empfange", type, callId, null);
					CompletableFuture<byte[]> result = pendingCalls.remove(callId);
					// A reply whose id is no longer pending is read and dropped, which keeps the
					// stream in step.
					if (result != null) {
						result.complete(data);
					}
					break;
				}
				case ERROR: {
					int errorCode = in.readInt();
					String text = in.readUTF();
					trace("empfange", type, callId, errorCode + " " + text);
					CompletableFuture<byte[]> result = pendingCalls.remove(callId);
					if (result != null) {
						result.completeExceptionally(new ServiceException(errorCode, text));
					}
					break;
				}
				case CLOSE:
					endState = ConnectionState.CLOSED;
					// The return goes through finally to terminate(CLOSED), and nothing is sent
					// back to the peer.
					return;
				default:
					// The body length of an unknown type is not known, so the stream cannot be
					// resynchronised and the connection ends.
					throw new IOException("Unbekannter Nachrichtentyp " + type);
				}
			}
		} catch (EOFException e) {
			LOG.debug("Verbindung von der Gegenstelle " + getRemoteSocketAddress() + " getrennt");
		} catch (IOException e) {
			// After our own close() the read fails with the socket already CLOSED, so only
			// unexpected failures are logged.
			if (state == ConnectionState.ESTABLISHED) {
				LOG.debug("Verbindung zu " + getRemoteSocketAddress() + " abgebrochen: " + e.getLocalizedMessage());
			}
		} finally {
			// Runs on every exit; terminate does nothing if close() or a send failure has already
			// ended the session.
			terminate(endState);
		}
	}

	private void processRequest(boolean answer, int callId, InflowMessage message) {
		String serviceName = message.getHeader().getServiceName();
		short methodId = message.getHeader().getMethodId();
		byte[] result = null;
		ServiceException error = null;
		Service service = commEngine.getProtocolServer().getLocalService(serviceName);
		try {
			if (service == null) {
				throw new ServiceException(PROTOCOL_ERROR, "Unbekannter Service: " + serviceName);
			}
			result = service.processMessage(commEngine, this, methodId, message);
		} catch (ServiceException e) {
			error = e;
		} catch (RuntimeException e) {
			LOG.error("Laufzeitfehler in " + serviceName + "#" + methodId, e);
			error = new ServiceException(PROTOCOL_ERROR, "Laufzeitfehler: " + e.getLocalizedMessage(), e);
		}
		// ASYNC calls get no frame back, so their errors are only logged here.
		if (!answer) {
			if (error != null) {
				LOG.warn("Fehler beim asynchronen Aufruf " + serviceName + "#" + methodId + ": " + error.getLocalizedMessage());
			}
			return;
		}
		try {
			synchronized (out) {
				if (error == null) {
					writeHeader(RESPONSE, callId);
					writeData(result);
				} else {
					writeHeader(ERROR, callId);
					out.writeInt(error.getErrorCode());
					// writeUTF throws on null, so a missing message is sent as the text "null".
					out.writeUTF(String.valueOf(error.getMessage()));
				}
				out.flush();
			}
			trace("sende", error == null ? RESPONSE : ERROR, callId, serviceName + "#" + methodId);
		} catch (IOException e) {
			LOG.debug("Antwort auf " + serviceName + "#" + methodId + " konnte nicht gesendet werden: " + e.getLocalizedMessage());
			// A failed reply ends the whole connection as STOPPED.
			terminate(ConnectionState.STOPPED);
		}
	}

	private void terminate(ConnectionState endState) {
		ConnectionState previous;
		// The check and the state change happen together under the lock, so only the first caller
		// goes on to close the socket and fail the calls; CONNECTING or ESTABLISHED may both move
		// to the end state.
		synchronized (this) {
			previous = state;
			if (previous == ConnectionState.CLOSED || previous == ConnectionState.STOPPED) {
				return;
			}
			state = endState;
		}
		try {
			socket.close();
		} catch (IOException e) {
			LOG.debug("Socket konnte nicht geschlossen werden: " + e.getLocalizedMessage());
		}
		RemoteException lost = new RemoteException("Die Verbindung zur Gegenstelle wurde beendet");
		// Each id is removed before its future is failed; a null means the reader removed that
		// entry at the same moment and completes it itself.
		for (Integer callId : pendingCalls.keySet()) {
			CompletableFuture<byte[]> result = pendingCalls.remove(callId);
			if (result != null) {
				result.completeExceptionally(lost);
			}
		}
		fireStateChanged(previous, endState);
	}

	private void setState(ConnectionState newState) {
		// Not synchronized and used only by start(); the end states are set by terminate.
		ConnectionState previous = state;
		state = newState;
		fireStateChanged(previous, newState);
	}

	private void fireStateChanged(ConnectionState previous, ConnectionState newState) {
		// A listener that throws is logged and the rest are still called; the copy-on-write list
		// lets listeners be added or removed during iteration.
		for (ConnectionStateListener listener : listeners) {
			try {
				listener.connectionStateChanged(this, previous, newState);
			} catch (RuntimeException e) {
				LOG.error(e.getLocalizedMessage(), e);
			}
		}
	}

	private void trace(String direction, byte type, int callId, String text) {
		// Boolean.getBoolean reads the system property on every call and is true only for the
		// value "true", ignoring case.
		if (Boolean.getBoolean("client.comm.tracelog")) {
			LOG.info("[comm] " + getRemoteSocketAddress() + " " + direction + " Typ " + type + " Aufruf " + callId + (text != null ? " " + text : ""));
		}
	}
}
