/*
 * Starts a ServerCommEngine on a system-chosen port and a client connection in the same JVM, with
 * each side offering an EchoService under its own name. This lets calls run from client to server,
 * from server to client, and back into the client while a server request is still open. The engine
 * listener pushes every state change of accepted sessions into serverStates and each established
 * session into serverSessions. The tests poll both queues with timeouts because those events
 * arrive on other threads.
 */
package de.pridanex.api.comm;

import static org.junit.jupiter.api.Assertions.*;

import de.pridanex.api.comm.endpoint.CommEngine;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.ConnectionState;
import de.pridanex.api.comm.endpoint.ProtocolServer;
import de.pridanex.api.comm.endpoint.RemoteException;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.api.comm.endpoint.message.InflowMessage;
import de.pridanex.api.comm.endpoint.server.ServerCommEngine;
import de.pridanex.api.comm.endpoint.server.ServerCommEngineListener;
import de.pridanex.api.comm.endpoint.service.Service;
import de.pridanex.api.comm.endpoint.service.ServiceMethod;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CommunicationManagerTest {

	/** Methode 1: Antwort "name:daten", Methode 2: Fehler -10; ruft in Methode 3 die Gegenstelle zurück */
	static class EchoService implements Service {
		/**
		 * Prefix of every echo reply, and the service name the protocol server routes on.
		 */
		private final String name;

		EchoService(String name) {
			this.name = name;
		}

		@Override
		public String getServiceName() {
			return name;
		}

		@Override
		public ServiceMethod[] getServiceMethods() {
			return new ServiceMethod[] { new ServiceMethod(1, "echo", "Echo") };
		}

		@Override
		public byte[] processMessage(CommEngine commEngine, ConnectionSession session, short targetMethod, InflowMessage message) throws ServiceException {
			switch (targetMethod) {
			case 1:
				// Replies with the service name and the request text, such as Server:hallo.
				return (name + ":" + new String(message.getData(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			case 3:
				try {
					// Forwards the data to method 1 of the peer's Client service while this
					// request is still open, so a request of z comes back as Client:z.
					return session.callRemoteMethod("Client", (short) 1, message.getData());
				} catch (RemoteException | InterruptedException e) {
					throw new ServiceException(e);
				}
			default:
				// Every other method number, 2 included, fails with error code -10, which the
				// caller receives in its ServiceException.
				throw new ServiceException(-10, "Unbekannte Methode: " + targetMethod);
			}
		}
	}

	private ServerCommEngine server;
	private final BlockingQueue<ConnectionSession> serverSessions = new LinkedBlockingQueue<>();
	private final BlockingQueue<ConnectionState> serverStates = new LinkedBlockingQueue<>();
	private ConnectionSession client;

	@BeforeEach
	void start() throws IOException {
		// Port 0 lets the system choose the port, and the client reads it back through
		// getLocalPort.
		server = CommunicationManager.createServerCommEngine(0, "Test");
		server.getProtocolServer().addLocalService(new EchoService("Server"));
		server.addServerCommEngineListener(new ServerCommEngineListener() {
			@Override
			public void clientConnectionInitiated(Socket s) {
			}

			@Override
			public void clientConnectionRejected(Socket s) {
			}

			@Override
			public void clientConnectionAccepted(Socket s, ConnectionSession session) {
				session.addConnectionStateListener((cs, previous, state) -> {
					serverStates.add(state);
					if (state == ConnectionState.ESTABLISHED) {
						serverSessions.add(cs);
					}
				});
			}
		});
		server.startEngine();
		// The client side registers its own Client service so that the server can call it.
		ProtocolServer clientServices = new ProtocolServer();
		clientServices.addLocalService(new EchoService("Client"));
		client = CommunicationManager.connect("127.0.0.1", server.getLocalPort(), "Test", clientServices);
	}

	@AfterEach
	void stop() {
		client.close();
		server.stopEngine();
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	void requestReachesServiceAndAnswerComesBack() throws Exception {
		assertEquals("Server:hallo", new String(client.callRemoteMethod("Server", (short) 1, bytes("hallo")), StandardCharsets.UTF_8));
	}

	@Test
	void serverCallsClientAlsoFromWithinARequest() throws Exception {
		ConnectionSession session = serverSessions.poll(5, TimeUnit.SECONDS);
		assertNotNull(session);
		assertEquals("Client:x", new String(session.callRemoteMethod("Client", (short) 1, bytes("x")), StandardCharsets.UTF_8));

		CompletableFuture<byte[]> async = new CompletableFuture<>();
		// The callback completes the future, which the test waits on for at most five seconds.
		session.callRemoteMethodAsync("Client", (short) 1, bytes("y"), async::complete);
		assertEquals("Client:y", new String(async.get(5, TimeUnit.SECONDS), StandardCharsets.UTF_8));

		// Methode 3 des Servers ruft während der Bearbeitung den Client zurück
		assertEquals("Client:z", new String(client.callRemoteMethod("Server", (short) 3, bytes("z")), StandardCharsets.UTF_8));
	}

	@Test
	void serviceErrorsArriveAsServiceException() {
		ServiceException e = assertThrows(ServiceException.class, () -> client.callRemoteMethod("Server", (short) 2, bytes("")));
		assertEquals(-10, e.getErrorCode());
		// A service name the server does not offer also ends in ServiceException rather than
		// RemoteException.
		assertThrows(ServiceException.class, () -> client.callRemoteMethod("Unbekannt", (short) 1, bytes("")));
	}

	@Test
	void orderlyCloseIsClosedAndLaterCallsFailWithRemoteException() throws Exception {
		ConnectionSession session = serverSessions.poll(5, TimeUnit.SECONDS);
		client.close();
		// The queue first holds the ESTABLISHED state recorded at connect time, then CLOSED once
		// the client has closed.
		assertEquals(ConnectionState.ESTABLISHED, serverStates.poll(5, TimeUnit.SECONDS));
		assertEquals(ConnectionState.CLOSED, serverStates.poll(5, TimeUnit.SECONDS));
		assertThrows(RemoteException.class, () -> session.callRemoteMethod("Client", (short) 1, bytes("x")));
		// After the close, calls fail with RemoteException on both sides, whether synchronous or
		// asynchronous.
		assertThrows(RemoteException.class, () -> client.callRemoteMethodAsync("Server", (short) 1, bytes("x"), null));
	}
}
