/*
 * Manages every client connection of the server. initEngine builds a server comm engine on
 * serverPort, registers the local services (including the nested GenericServiceSkeleton) and a
 * CommListener. startEngine writes a client configuration file and registers both ports with the
 * ServerContext, while the comm engine itself only starts in startEngineDelayed, so initEngine
 * must run before startEngine, startEngineDelayed, addService and removeService. Connection state
 * changes from the comm layer create and remove ClientSessionImpl objects, kept both as a session
 * attribute and in a shared list that all lookups read through snapshots. Generic messages leave
 * as protobuf requests to remote method 1 of "GenericService" and arrive through
 * GenericServiceSkeleton.processMessage.
 */
package de.pridanex.core.client;

import com.google.protobuf.InvalidProtocolBufferException;

import de.pridanex.api.client.ClientConnectionListener;
import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.api.comm.CommunicationManager;
import de.pridanex.api.comm.endpoint.CommEngine;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.ConnectionState;
import de.pridanex.api.comm.endpoint.ConnectionStateListener;
import de.pridanex.api.comm.endpoint.ProtocolServer;
import de.pridanex.api.comm.endpoint.RemoteException;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.api.comm.endpoint.message.InflowMessage;
import de.pridanex.api.comm.endpoint.server.ServerCommEngine;
import de.pridanex.api.comm.endpoint.server.ServerCommEngineListener;
import de.pridanex.api.comm.endpoint.service.Service;
import de.pridanex.api.comm.endpoint.service.ServiceMethod;
import de.pridanex.api.db.DatabaseDialect;
import de.pridanex.core.ServerContext;
import de.pridanex.core.client.service.SMSService;
import de.pridanex.core.db.DatabaseConfiguration;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.StateException;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.statics.Environment;
import de.pridanex.core.utils.Utils;
import de.pridanex.shared.UserContext;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;
import de.bravania.shared.communication.service.hybrid.GenericServiceMessages;
import de.bravania.shared.communication.service.hybrid.GenericServiceMessages.GenericMessageRequest;
import de.bravania.shared.communication.service.hybrid.GenericServiceMessages.GenericMessageResponse;
import de.bravania.shared.communication.service.hybrid.GenericServiceStatics;
import de.bravania.shared.utils.Crypter;
import de.bravania.shared.utils.CrypterException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Alle Clients werden über diese ENGINE verwaltet
 * 
 */
public class ClientEngineImpl extends AbstractServerEngine implements ClientEngine {
	private static final Logger LOG = LoggerFactory.getLogger(ClientEngineImpl.class);

	/**
	 * Attribute key for the ClientSessionImpl on a ConnectionSession: connectionEstablished stores
	 * it, and getClientSessionForConnectionSession and connectionDisconnected read it back, so all
	 * three must use this same key.
	 */
	private static final String SessionAttributeKey = "ClientSession";

	private ServerContext server;

	private int serverPort;
	/**
	 * This class only writes the transfer port into the client config and registers it with the
	 * server context; the comm engine is bound to serverPort alone.
	 */
	private int dataTransferPort;

	private ServerCommEngine serverCommEngine;
	private ProtocolServer protocolServer;

	/**
	 * Synchronized wrapper because connections are added and removed from comm callbacks while
	 * lookups read it; readers go through getClientSessions, whose copy is taken via the wrapper's
	 * guarded toArray.
	 */
	private List<ClientSessionImpl> clientSessions = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Copy-on-write so the fire loops can iterate while listeners are added or removed
	 * concurrently.
	 */
	private List<ClientConnectionListener> clientConnectionListeners = new CopyOnWriteArrayList<>();

	public ClientEngineImpl(ServerContext server) {
		this.server = server;

		// TODO: serverPort, dataTransferPort wann besorgen?
		this.serverPort = 37271;
		this.dataTransferPort = 37272;

		// initEngine later moves the state through INITIALIZING to INITIALIZED; startEngine
		// refuses anything before that.
		this.setEngineState(EngineState.CREATED);
	}

	@Override
	public void addClientConnectionListener(ClientConnectionListener listener) {
		// doppelte Registrierungen verhindern
		boolean isAlreadyRegistered = false;
		// Duplicates are detected by identity (==), not equals, so two distinct but equal listener
		// objects can both be registered.
		for (ClientConnectionListener l : clientConnectionListeners) {
			if (l == listener) {
				isAlreadyRegistered = true;
				break;
			}
		}

		if (!isAlreadyRegistered) {
			clientConnectionListeners.add(listener);
		}
	}

	@Override
	public void removeClientConnectionListener(ClientConnectionListener listener) {
		// CopyOnWriteArrayList.remove matches by equals and removes only the first match; an
		// unknown listener is a no-op.
		clientConnectionListeners.remove(listener);
	}

	@Override
	public String getEngineName() {
		return "Client Engine";
	}

	@Override
	public int getServerPort() {
		return this.serverPort;
	}

	public ServerContext getServer() {
		return server;
	}

	@Override
	public List<ClientSession> getClientSessions() {
		// Returns a snapshot: later connects or disconnects are not reflected, and callers cannot
		// modify the engine's list.
		return Collections.unmodifiableList(new ArrayList<>(this.clientSessions));
	}

	@Override
	public void initEngine() throws EngineException, StateException {
		this.setEngineState(EngineState.INITIALIZING);

		// den Comm-Server initialisieren
		try {
			// The comm engine is bound to serverPort here but does not accept connections until
			// startEngineDelayed; if an IOException escapes, the state stays INITIALIZING and
			// EngineException propagates.
			this.serverCommEngine = CommunicationManager.createServerCommEngine(this.serverPort, "PridaNex");
			this.protocolServer = this.serverCommEngine.getProtocolServer();

			// Services hinzufügen
			this.protocolServer.addLocalService(new DMSService(this, this.server));
			this.protocolServer.addLocalService(new SMSService(this.server));
			// Inner class below; it answers inbound calls to "GenericService" and must be
			// registered for the method numbers used by the send methods to be served.
			this.protocolServer.addLocalService(new GenericServiceSkeleton());
			// Service für UserIdentity setzen
			this.protocolServer.setUserIdentityService(new EndpointUserIdentityService());

			// Listener für Connection Changes
			this.serverCommEngine.addServerCommEngineListener(new CommListener());

		} catch (IOException e) {
			// The cause is kept both in the log and in the thrown EngineException.
			LOG.error("Fehler beim initialisieren der CommEndpointEngine: " + e.getLocalizedMessage(), e);
			throw new EngineException(e);
		}

		this.setEngineState(EngineState.INITIALIZED);
	}

	@Override
	public void startEngine() throws EngineException, StateException {
		// Guards against starting without the comm engine and services that initEngine creates.
		if (!isInitialized()) {
			throw new StateException("Die Engine kann in diesem Zustand nicht gestartet werden: " + this.currentEngineState);
		}

		this.setEngineState(EngineState.STARTING);

		// The config file is written before the ports are registered; a failure inside it is only
		// logged, so start continues.
		writeClientConfig();

		// Both ports are handed to the server context; only serverPort is backed by the comm
		// engine created here.
		this.server.addListenerPort(serverPort);
		this.server.addListenerPort(dataTransferPort);

		LOG.debug("Die Engine wurde gestartet");

		// STARTED is set although the comm engine is not yet accepting clients; that happens only
		// in startEngineDelayed.
		this.setEngineState(EngineState.STARTED);
	}

	@Override
	public void startEngineDelayed() throws EngineException, StateException {
		LOG.debug("Die Engine wird verzögert gestartet. ServerPort: " + this.serverPort + ". TransferPort: " + this.dataTransferPort);
		// Relies on serverCommEngine created by initEngine and does not change this engine's own
		// state.
		this.serverCommEngine.startEngine();
	}

	private void writeClientConfig() {
		// These properties end up in clientConfig.prop inside the DMS config directory.
		Properties prop = new Properties();
		prop.setProperty("comm.server.endpoint.serverPort", "" + this.serverPort);
		prop.setProperty("comm.server.endpoint.dataPort", "" + this.dataTransferPort);

		// Ermitteln, ob es eine IPv4 Adresse gibt, die nicht Loopback ist - sonst dürften
		// Clientverbindungen über das Netzwerk nicht funktionieren
		int ips = 0;
		// ips counts accepted addresses across all interfaces, e.g. one IPv6, one loopback IPv4
		// and two other IPv4 addresses give entry.0, entry.1 and count 2.
		try {
			Enumeration<NetworkInterface> enumNetwork = NetworkInterface.getNetworkInterfaces();
			while (enumNetwork.hasMoreElements()) {
				NetworkInterface intf = enumNetwork.nextElement();
				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress addr = enumIpAddr.nextElement();
					if (addr instanceof Inet4Address) {
						if (!addr.isLoopbackAddress()) {
							// The index is shared across interfaces, so entry keys run
							// contiguously from 0 to count minus 1.
							prop.setProperty("comm.server.endpoint.loaded.ip.entry." + ips, addr.getHostAddress());
							ips++;
						}
					}
				}
			}

		} catch (SocketException e) {
			// Entries found before the failure stay in the properties and the count below still
			// matches them.
			LOG.error("Konnte nicht über die NetworkInterfaces enumerieren: " + e.getLocalizedMessage(), e);
		}

		// Zero addresses is only logged; the file is still written with a count of 0.
		if (ips == 0) {
			LOG.error("Es konnte keine gültige IPv4 Adresse ermittelt werden! Client-Verbindungen werden möglicherweise gestört, oder gar nicht erst aufgebaut werden können!");
		}

		prop.setProperty("comm.server.endpoint.loaded.ip.count", "" + ips);

		// Datei schreiben
		try (BufferedWriter out = Files.newBufferedWriter(this.server.getDmsEngine().getDmsConfigPath().resolve("clientConfig.prop"))) {
			// A write failure is logged and swallowed, so startEngine still reaches STARTED.
			prop.store(out, "Client-Konfiguration");
		} catch (IOException e) {
			LOG.error("Konnte die Client-Konfiguration nicht schreiben: " + e.getLocalizedMessage(), e);
		}
	}

	@Override
	public void addService(Service service) {
		try {
			// The checked EngineException from the state check is turned into an unchecked
			// IllegalStateException, because addService declares no checked exceptions.
			this.ensureMinimalEngineState(EngineState.INITIALIZED);
		} catch (EngineException e) {
			throw new IllegalStateException("Engine muss erfolgreich initialisiert sein bevor weiteren Services hinzugefügt werden können");
		}
		this.protocolServer.addLocalService(service);
	}

	@Override
	public void removeService(Service service) {
		try {
			this.ensureMinimalEngineState(EngineState.INITIALIZED);
		} catch (EngineException e) {
			throw new IllegalStateException("Engine muss erfolgreich initialisiert sein bevor weiteren Services hinzugefügt werden können");
		}
		this.protocolServer.removeLocalService(service);
	}

	@Override
	public void shutdownEngine() throws StateException {
		// Calling this before start or a second time returns silently.
		if (!isStarted()) {
			return;
		}

		this.setEngineState(EngineState.STOPPING);
		// The comm engine is stopped while the state is STOPPING, so disconnects reported in that
		// window get reason SHUTDOWN in connectionDisconnected.
		this.serverCommEngine.stopEngine();
		this.setEngineState(EngineState.STOPPED);
	}

	@Override
	public ClientSessionImpl getClientSessionForConnectionSession(ConnectionSession connectionSession) {
		// Returns null when no session was attached, e.g. for a connection that never reached
		// ESTABLISHED.
		return (ClientSessionImpl) connectionSession.getSessionAttribute(SessionAttributeKey);
	}

	@Override
	public LoginSession getLoginSession(ConnectionSession connectionSession, int loginSessionId) throws RuntimeException {
		// Both an unknown connection and an unknown login id fail with an unchecked
		// RuntimeException rather than null.
		ClientSession clientSession = this.getClientSessionForConnectionSession(connectionSession);
		if (clientSession == null) {
			throw new RuntimeException("Die ClientSession konnte nicht gefunden werden");
		}

		LoginSession loginSession = clientSession.getLoginSession(loginSessionId);
		if (loginSession == null) {
			throw new RuntimeException("Die LoginSession konnte nicht gefunden werden");
		}
		return loginSession;
	}

	@Override
	public List<LoginSession> getLoginSessions(int companyCode) {
		List<LoginSession> loginSessions = new ArrayList<>();
		// Each client session adds at most the one login session that findLoginSessionForCompany
		// returns for the company.
		for (ClientSession clientSession : getClientSessions()) {
			LoginSession loginSession = clientSession.findLoginSessionForCompany(companyCode);
			if (loginSession != null) {
				loginSessions.add(loginSession);
			}
		}
		return loginSessions;
	}

	@Override
	public LoginSession getLoginSession(int loginSessionId) {
		LoginSession loginSession = null;
		// First match over the snapshot wins; null if no client session knows the id.
		for (ClientSession clientSession : getClientSessions()) {
			loginSession = clientSession.getLoginSession(loginSessionId);
			if (loginSession != null) {
				break;
			}
		}
		return loginSession;
	}

	/**
	 * Ermittelt die nächste LoginSessionID
	 */
	synchronized int getNextLoginSessionId() {
		// Reads the persisted counter (default 1) and stores its successor, wrapping to 1 after
		// Integer.MAX_VALUE: stored 5 returns 5 and stores 6; stored MAX_VALUE returns MAX_VALUE
		// and stores 1. synchronized on the engine so concurrent callers of this method get
		// distinct ids.
		int nextId = this.server.getServerProperties().getInteger("client.next-login-session-id", 1);

		if (nextId == Integer.MAX_VALUE) {
			this.server.getServerProperties().setInteger("client.next-login-session-id", 1);
		} else {
			this.server.getServerProperties().setInteger("client.next-login-session-id", nextId + 1);
		}

		return nextId;
	}

	// ############################################################### Interne Methoden ###############################################################

	/**
	 * Wird von der ClientSeite aufgerufen wenn sich der Client mit dem Server verbindet und nach einigen Konfigurationsparametern fragt
	 * 
	 * @param clientSession
	 * @param clientProperties
	 * @return Parameter, die dem Client als Antwort zurück gegeben werden sollen
	 * @throws ServiceException
	 */
	Properties clientConnecting(ClientSession clientSession, Properties clientProperties) throws ServiceException {
		Properties prop = new Properties();

		// DB-Konfiguration mitgeben:
		DatabaseConfiguration config = this.server.getDatabaseEngine().getDatabaseConfiguration();
		prop.setProperty("db.dialect", config.getDatabaseDialect().toString());
		// Only PostgreSQL gets connection details; any other dialect sends the dialect name alone.
		if (config.getDatabaseDialect() == DatabaseDialect.POSTGRESQL) {
			prop.setProperty("db.database", config.getDatabase());
			prop.setProperty("db.host", config.getHost());
			prop.setProperty("db.port", config.getPort());
			prop.setProperty("db.user", config.getUser());

			try {
				// On a crypt failure db.pass is simply omitted and the client still receives the
				// remaining settings.
				prop.setProperty("db.pass", Crypter.encrypt(config.getPass(), Charset.forName("UTF-8")));
			} catch (CrypterException e) {
				LOG.warn("Fehler beim verschlüsseln des DB-Passworts für den Client", e);
			}
		}

		// Server-Zeit bekanntgeben
		// Der Client soll dann lokal berechnen, ob die Systemzeiten synchron sind und/oder sich in dem geforderten Toleranzbereich befinden
		prop.setProperty("client.localtime.diff.max-deviation", "" + (1000 * 60 * 5));//Maximal 5 Minuten erlaubte Abweichung
		// Im Clienten der Hinweis, dass asynchrone Logins in dieser Messe gesperrt sind
		prop.setProperty("client.localtime.diff.block-asynchronous-logins", "" + this.server.blockAsynchronousClients());

		// Server time in milliseconds; the client compares it with its own clock against
		// max-deviation 1000*60*5 = 300000 ms.
		prop.setProperty("localtime", "" + System.currentTimeMillis());

		// The NTP offset is optional; when none is known, the key is left out instead of sent
		// empty.
		Long lastNTPDiff = Utils.getLastNTPToLocalTimeDiff();
		if (lastNTPDiff != null) {
			prop.setProperty("localtime.ntp-diff", lastNTPDiff.toString());
		}

		// Info an den Client, ob es sich um eine Testumgebung handelt
		// Das nutzen wir spätestens bei der Benutzer-Authentifizierung,
		// um evtl. auf dem Client Änderungen vorzunehmen,
		// so dass andere Credentials verwendet werden, Dialoge anders dargestellt
		// werden, etc.
		prop.setProperty("test-environment", Boolean.valueOf(Environment.IS_TEST_ENVIRONMENT).toString());

		// Listeners are told about the client before the properties go back to the caller, and
		// only while the engine is running.
		this.fireClientConnected(clientSession);
		return prop;
	}

	private void connectionEstablished(ConnectionSession session) {
		// One ClientSessionImpl per connection that reaches ESTABLISHED; it is stored both as
		// attribute and in the list so lookups and disconnect handling find the same object.
		ClientSessionImpl clientSession = new ClientSessionImpl(this, session);
		session.setSessionAttribute(SessionAttributeKey, clientSession);
		this.clientSessions.add(clientSession);
	}

	private void connectionDisconnected(ConnectionSession session, boolean dropped) {
		// Only called after a connection left ESTABLISHED, so the attribute set in
		// connectionEstablished is expected to be present.
		ClientSessionImpl clientSession = (ClientSessionImpl) session.getSessionAttribute(SessionAttributeKey);
		// The reason is SHUTDOWN whenever the engine is stopping, regardless of dropped; otherwise
		// dropped picks DROPPED, else DISCONNECT.
		if (this.isStopping()) {
			clientSession.disconnected(ClientSessionImpl.DisconnectReason.SHUTDOWN);
		} else {
			clientSession.disconnected(dropped ? ClientSessionImpl.DisconnectReason.DROPPED : ClientSessionImpl.DisconnectReason.DISCONNECT);
		}
		// Removed before listeners are notified, so a listener no longer finds this session via
		// getClientSessions.
		this.clientSessions.remove(clientSession);
		this.fireClientDisconnected(clientSession);
	}

	private void fireClientConnected(ClientSession session) {
		// Outside the running state events are dropped, not queued.
		if (!isRunning()) {
			return;
		}
		for (ClientConnectionListener clientConnectionListener : this.clientConnectionListeners) {
			// Each listener is isolated: a RuntimeException is logged and the remaining listeners
			// are still called.
			try {
				clientConnectionListener.clientConnected(session);
			} catch (RuntimeException e) {
				LOG.error(e.getLocalizedMessage(), e);
			}
		}
	}

	private void fireClientDisconnected(ClientSession session) {
		// Same gate as fireClientConnected, so disconnects during shutdown reach no listener if
		// isRunning is false then.
		if (!isRunning()) {
			return;
		}
		for (ClientConnectionListener clientConnectionListener : this.clientConnectionListeners) {
			try {
				clientConnectionListener.clientDisconnected(session);
			} catch (RuntimeException e) {
				LOG.error(e.getLocalizedMessage(), e);
			}

		}
	}

	@Override
	public GenericResponse sendGenericMessageWithReturn(ConnectionSession connectionSession, int loginSessionId, GenericRequest genericRequest) throws GenericException, ServiceException {
		// The request's text form travels as the message with version 1; the reply's message text
		// is parsed back into a GenericResponse.
		GenericMessageRequest request = GenericServiceMessages.GenericMessageRequest.newBuilder().setMessage(genericRequest.toString()).setLoginSessionId(loginSessionId).setVersion(1).build();
		return GenericResponse.parseFrom(sendGenericMessageWithReturn(connectionSession, request).getMessage());
	}

	@Override
	public void sendGenericMessageAsyncWithoutReturn(ConnectionSession connectionSession, int loginSessionId, GenericRequest genericRequest) throws GenericException {
		// Same wrapping as above, but fire-and-forget through the private async variant.
		GenericMessageRequest request = GenericServiceMessages.GenericMessageRequest.newBuilder().setMessage(genericRequest.toString()).setLoginSessionId(loginSessionId).setVersion(1).build();
		sendGenericMessageAsyncWithoutReturn(connectionSession, request);
	}

	@Override
	public void sendMessageNotification(String icon, String notificationtype, String title, String message, long timeout, boolean closeable, boolean keepVisible) {
		// Broadcast over a snapshot; a failure for one client is logged and the loop continues
		// with the next.
		for (ClientSession clientSession : getClientSessions()) {
			try {
				clientSession.sendMessageNotification(icon, notificationtype, title, message, timeout, closeable, keepVisible);
			} catch (GenericException e) {
				LOG.warn("Eine Notification-Nachricht konnte nicht an die Gegenstelle gesendet werden", e);
			}
		}
	}

	@Override
	public void sendMessageNotification(int employeeId, int companyCode, String icon, String notificationtype, String title, String message, long timeout, boolean closeable,
			boolean keepVisible, boolean enqueue) throws IOException {

		// Prüfen, ob der Benutzer angemeldet ist, es ggf offline anstoßen, wenn enqueue = true
		ClientSession clientSession = this.findClientSessionForEmployee(employeeId, companyCode);
		// A delivery failure is rethrown as IOException to the caller, unlike the broadcast
		// variant, which only logs.
		if (clientSession != null) {
			try {
				clientSession.sendMessageNotification(icon, notificationtype, title, message, timeout, closeable, keepVisible);
			} catch (GenericException e) {
				throw new IOException("Fehler beim Übermitteln der Nachricht an den Client", e);
			}
		} else if (enqueue) {
			LOG.error("Enqueue noch nicht implementiert", new Exception("Enqueue noch nicht implementiert"));
		}
	}

	@Override
	public ClientSession findClientSessionForEmployee(int employeeId, int companyCode) {
		// Returns the first client session holding a login whose employee matches both id and
		// company code; logins without an employee are skipped.
		for (ClientSession clientSession : getClientSessions()) {
			for (LoginSession loginSession : clientSession.getLoginSessions()) {
				if (loginSession.getMitarbeiter() != null && loginSession.getMitarbeiter().getId() == employeeId && loginSession.getMitarbeiter().getCompanyCode() == companyCode) {
					return clientSession;
				}
			}
		}
		return null;
	}

	@Override
	public ClientSession findClientSessionForClientUUID(String uuid) {
		// Null and malformed strings both yield null instead of an exception.
		if (uuid == null) {
			return null;
		}
		try {
			// UUID.fromString throws IllegalArgumentException on a bad format, which the catch
			// below maps to null.
			UUID requestedUUID = UUID.fromString(uuid);

			for (ClientSession clientSession : getClientSessions()) {
				if (requestedUUID.equals(clientSession.getUuid())) {
					return clientSession;
				}
			}
		} catch (IllegalArgumentException e) {
			return null;
		}

		return null;
	}

	// ############################################################### Kommunikation ###############################################################

	/**
	 * Sendet eine Nachricht, erwartet keine Antwort
	 * 
	 * @param connectionSession
	 * @param request
	 * @throws GenericException
	 */
	private void sendGenericMessageAsyncWithoutReturn(ConnectionSession connectionSession, GenericMessageRequest request) throws GenericException {
		// A connection that is not ESTABLISHED makes this a silent no-op, whereas the waiting
		// variant throws "Server offline".
		if (connectionSession.getConnectionState() != ConnectionState.ESTABLISHED) {
			return;
		}

		try {
			// Method number 1 must match the number served by GenericServiceSkeleton; no callback
			// is passed, so any reply is ignored.
			connectionSession.callRemoteMethodAsync("GenericService", (short) 1, request.toByteArray(), null);
		} catch (RemoteException e) {
			throw new GenericException(e);
		}
	}

	/**
	 * Sendet eine Anfrage, wartet auf Antwort
	 * 
	 * @param connectionSession
	 * @param request
	 * @return
	 * @throws GenericException
	 * @throws ServiceException
	 */
	private GenericMessageResponse sendGenericMessageWithReturn(ConnectionSession connectionSession, GenericMessageRequest request) throws GenericException, ServiceException {
		if (connectionSession.getConnectionState() != ConnectionState.ESTABLISHED) {
			throw new GenericException("Server offline");
		}

		try {

			// Blocks until the remote side answers or fails.
			byte[] responseData = connectionSession.callRemoteMethod("GenericService", (short) 1, request.toByteArray());
			return GenericServiceMessages.GenericMessageResponse.parseFrom(responseData);

		} catch (ServiceException e) {
			// ServiceException passes through unchanged so the caller keeps the remote service
			// error; every other failure becomes a GenericException.
			throw e;
		} catch (RemoteException e) {
			throw new GenericException(e);
		} catch (InterruptedException e) {
			throw new GenericException(e);
		} catch (InvalidProtocolBufferException e) {
			throw new GenericException(e);
		}
	}

	// ################################################### Die Listener #############################################################

	class CommListener implements ServerCommEngineListener, ConnectionStateListener {
		@Override
		public void clientConnectionInitiated(Socket s) {

		}

		@Override
		public void clientConnectionRejected(Socket s) {

		}

		@Override
		public void clientConnectionAccepted(Socket s, ConnectionSession connectionSession) {
			// Each accepted connection reports its state changes back to this listener, which does
			// the session bookkeeping.
			connectionSession.addConnectionStateListener(this);
		}

		@Override
		public void connectionStateChanged(ConnectionSession connectionSession, ConnectionState previousState, ConnectionState newState) {
			// Entering ESTABLISHED creates the client session; leaving it tears it down;
			// transitions not involving ESTABLISHED are ignored.
			if (newState == ConnectionState.ESTABLISHED) {
				connectionEstablished(connectionSession);
			} else if (previousState == ConnectionState.ESTABLISHED) {
				// Unregistered before teardown so no later state change of this connection
				// triggers a second disconnect.
				connectionSession.removeConnectionSessionListener(this);
				// ESTABLISHED to STOPPED counts as dropped and any other new state as a regular
				// disconnect, e.g. STOPPED yields DROPPED unless the engine itself is stopping.
				if (newState == ConnectionState.STOPPED) {
					connectionDisconnected(connectionSession, true);
				} else {
					connectionDisconnected(connectionSession, false);
				}
			}
		}

	}

	// ############################################################### Der Service ###############################################################

	class GenericServiceSkeleton implements Service, GenericServiceStatics {
		@Override
		public ServiceMethod[] getServiceMethods() {
			// The method number 1 declared here matches the (short) 1 used by the send methods and
			// the first case of processMessage.
			return new ServiceMethod[] { new ServiceMethod(//
					1, //
					"sendGenericJSONMessage", //
					"Senden einer generischen Nachricht"//
					)//
			};
		}

		@Override
		public String getServiceName() {
			return "GenericService";
		}

		@Override
		public byte[] processMessage(CommEngine commEngine, ConnectionSession session, short targetMethod, InflowMessage message) throws ServiceException {
			try {
				// Sets logging context from the connection; genericMessageReceived later replaces
				// it with login session values and clears it.
				LoggerUtils.mdcHelperSetValues(session);

				byte[] responseData;
				switch (targetMethod) {
				case 1:
					// Case 1: protobuf request in, protobuf response out, returned directly.
					GenericServiceMessages.GenericMessageRequest request = GenericServiceMessages.GenericMessageRequest.parseFrom(message.getData());
					GenericServiceMessages.GenericMessageResponse response = genericMessageReceived(session, request);
					return response.toByteArray();
				case 2:
					// Case 2 carries a raw UTF-8 string for the client session and answers with a
					// UTF-8 string.
					ClientSessionImpl clientSession = getClientSessionForConnectionSession(session);
					if (clientSession == null) {
						throw new ServiceException("Für diese Verbindung konnte keine ClientSession ermittelt werden");
					}

					responseData = clientSession.receiveJGenericMessage(new String(message.getData(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
					break;
				default:
					throw new ServiceException(-10, "Unbekannte Methode: " + targetMethod);
				}
				return responseData;
			} catch (InvalidProtocolBufferException e) {
				// A malformed protobuf payload is reported with code -20.
				throw new ServiceException(-20, "Falscher oder unbekannter Parameter: " + e.getLocalizedMessage());
			} catch (Exception e) {
				// Any other exception is wrapped with code Integer.MAX_VALUE, keeping the original
				// as cause.
				throw new ServiceException(Integer.MAX_VALUE, e.getLocalizedMessage(), e);
			}
		}

		private GenericServiceMessages.GenericMessageResponse genericMessageReceived(ConnectionSession connectionSession, GenericMessageRequest request) throws ServiceException {
			ClientSessionImpl clientSession = getClientSessionForConnectionSession(connectionSession);
			LoginSession loginSession = null;
			if (clientSession == null) {
				throw new ServiceException("Für diese Verbindung konnte keine ClientSession ermittelt werden");
			} else {
				// A missing or zero login id means the call runs without a login context; a
				// non-zero id that is unknown is rejected.
				if (request.hasLoginSessionId() && request.getLoginSessionId() != 0) {
					loginSession = clientSession.getLoginSession(request.getLoginSessionId());
					if (loginSession == null) {
						throw new ServiceException("Die angegebene LoginSession wurde nicht gefunden");
					}
				}
			}

			GenericMessageResponse.Builder responseBuilder = GenericServiceMessages.GenericMessageResponse.newBuilder();

			try {
				// Optimalfall
				LoggerUtils.mdcHelperSetValues(loginSession);
				// Remote address and, if present, the user are placed in UserContext for the
				// handler; the finally block clears them so they do not outlive this request.
				UserContext.SetRemoteAddress((InetSocketAddress) connectionSession.getRemoteSocketAddress());
				if (loginSession != null) {
					UserContext.SetUser(loginSession.getUser());
				}

				// The message text is parsed and dispatched to the server's generic receiver
				// context; its response travels back as text.
				GenericRequest genericRequest = GenericRequest.parseFrom(request.getMessage());
				GenericResponse genericResponse = server.getGenericMessageReceiverContext().fireGenericServerMessage(clientSession, loginSession, genericRequest);
				responseBuilder.setMessage(genericResponse.toString());
			} catch (GenericException e) {
				// Nicht so dolles Problem
				responseBuilder.setMessage(e.toJSON().toString());
			} catch (RuntimeException e) {
				// Schlimmer, aber eher kaum anzunehmen
				LOG.error("RuntimeException beim Empfang einer GenericMessage", e);
				// Only unexpected RuntimeExceptions fail the call; a GenericException from the
				// handler is instead returned as JSON inside a normal response.
				throw new ServiceException(e);
			} finally {
				// Runs on success and failure alike, so no user or logging context leaks into the
				// next request.
				UserContext.Clear();
				LoggerUtils.mdcHelperClear();
			}

			// The message holds either the handler's response text or the GenericException as
			// JSON.
			return responseBuilder.build();
		}

	}

}
