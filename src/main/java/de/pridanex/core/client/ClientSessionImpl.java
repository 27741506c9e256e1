/*
 * Holds the server-side state of one connected client, from the handshake through user logins to
 * disconnect. connect measures clock skew, draws a workstation client license and marks the
 * session connected. Most other methods then require that state, because ensureConnected throws
 * otherwise. Each login draws a user license from that client license and becomes a login session
 * that tracks application sessions and file handles. On a dropped or shutdown disconnect the login
 * sessions are serialized to a file that reconnect reads once to restore them. Calls to the client
 * go through a synchronous channel adapter, and listeners are told of logins, logouts and the
 * close.
 */
package de.pridanex.core.client;

import de.pridanex.api.auth.AuthentificationException;
import de.pridanex.api.client.ApplicationSession;
import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.ClientSessionListener;
import de.pridanex.api.client.LoginSession;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.RemoteException;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.api.comm.endpoint.message.InflowMessage;
import de.pridanex.api.license.ClientLicense;
import de.pridanex.api.license.LicenseException;
import de.pridanex.api.license.UserLicense;
import de.pridanex.api.utils.Time;
import de.pridanex.core.ServerContext;
import de.pridanex.core.dms.LoginResults;
import de.pridanex.core.license.ClientType;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.service.DynamicServiceContext;
import de.pridanex.core.update.DefaultUpdateEngine;
import de.pridanex.core.utils.DateUtils;
import de.pridanex.core.utils.Utils;
import de.pridanex.shared.security.DMSUser;
import de.pridanex.shared.security.User;
import de.pridanex.shared.security.UserRole;
import de.renvofen.commons.JSONUtils;
import de.renvofen.jgeneric.JGenericClient;
import de.renvofen.jgeneric.JGenericRequestContext;
import de.renvofen.jgeneric.transport.SynchronousTransferChannelAdapter;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;
import de.bravania.shared.communication.generic.client.core.ClientCoreServiceConstants;
import de.bravania.shared.communication.service.server.DMSServiceMessages;
import de.bravania.shared.communication.service.server.DMSServiceStatics;
import de.bravania.shared.dto.ClientSessionDto;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.shared.dto.FileHandleDto;
import de.bravania.shared.dto.LoginInfosDto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.javatuples.Pair;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Also implements the connection property name constants interface, so those constants are usable
 * here unqualified; the class and its constructor are package-private, so sessions are created by
 * the client engine in this package.
 */
class ClientSessionImpl implements DMSServiceStatics.ConnectionPropertyNames, ClientSession {

    private static final Logger LOG = LoggerFactory.getLogger(ClientSessionImpl.class);

    /**
     * SHUTDOWN saves the session and leaves its logins open; DROPPED saves the session and then
     * closes applications and logins; DISCONNECT closes applications and logins without saving.
     */
    public enum DisconnectReason {
        DISCONNECT, DROPPED, SHUTDOWN
    };

    /**
     * Reads the thread-local below, which yields null on any thread where no session was stored.
     */
    public static ClientSession getCurrentClientSession() {
        return CurrentClientSession.get();
    }

    /**
     * loginSessionIds holds the restored login session ids in the order the persisted sessions
     * were read; serverProperties and serviceConditions come from the nested connect call.
     */
    public record ReconnectResult(Properties serverProperties, int[] loginSessionIds, JSONObject serviceConditions) {};

    /**
     * dmsLoginIfos is filled only for programUid 1; for other programs it is null.
     */
    public record LoginResult(LoginSession loginSession, LoginInfosDto dmsLoginIfos, JSONObject serviceConditions) {}

    /** Der aktuelle ClientSessionImpl des Threads */
    static ThreadLocal<ClientSessionImpl> CurrentClientSession = new ThreadLocal<ClientSessionImpl>();

    /**
     * Transport to the client; every outbound generic call and every remote address lookup goes
     * through it.
     */
    private ConnectionSession connectionSession;
    /**
     * Client license drawn in connect; user licenses for logins are requested from it and it is
     * released and nulled on disconnect or failed connect.
     */
    private ClientLicense clientLicense;
    private List<ClientSessionListener> clientSessionListeners;
    /**
     * Login sessions keyed by session id; concurrent map because logins, logouts and lookups from
     * request handlers can run on different threads.
     */
    private Map<Integer,LoginSession> loginSessions;
    /**
     * Set to now in connect, then overwritten by reconnect with the stored start time so the
     * logged connection duration spans the reconnect.
     */
    private Date conntectedSince;
    /**
     * Handshake properties from connect; saveSessionPersistent takes the file name's uuid from
     * them.
     */
    private Properties properties;
    private ClientEngineImpl clientEngine;
    /**
     * Only ever read through the synchronized isConnected and set true as the last step of a
     * successful connect.
     */
    private boolean connected;
    /**
     * Set by reconnect and not reset in this class; while true, connect keeps an existing stored
     * session file.
     */
    private boolean reconnecting;
    private UUID uuid;
    private String userName;
    private String hostName;
    private String clientName;
    /**
     * Clock offset in milliseconds, receive timestamp minus the client's header timestamp;
     * Long.MIN_VALUE means not determined. Example: header 1000, received 1500 gives 500.
     */
    private long clientTimeDiff;
    private JGenericClient genericClient;
    private SynchronousTransferChannelAdapter channelAdapter;

    /**
     * Sets up the two-way generic messaging channel, so the session can serve requests and issue
     * calls before connect has run.
     */
    public ClientSessionImpl(ClientEngineImpl clientEngine, ConnectionSession connectionSession) {
        super();
        this.clientSessionListeners = new CopyOnWriteArrayList<ClientSessionListener>();
        this.loginSessions = new ConcurrentHashMap<Integer, LoginSession>();
        this.connected = false;
        this.reconnecting = false;
        this.uuid = null;
        this.clientTimeDiff = Long.MIN_VALUE;

        this.clientEngine = clientEngine;
        this.connectionSession = connectionSession;

        // Outbound path: the JSON text is sent as UTF-8 bytes to the client's "GenericService"
        // with method code 2, and the reply bytes are decoded as UTF-8; all three checked failures
        // become IOException, the only checked type the adapter callback accepts.
        this.channelAdapter = new SynchronousTransferChannelAdapter(json -> {
            try {
                return new String(connectionSession.callRemoteMethod("GenericService", (short)2, json.getBytes(StandardCharsets.UTF_8)),
                        StandardCharsets.UTF_8);
            } catch (ServiceException e) {
                throw new IOException("Fehler beim Senden der Nachricht an den Client", e);
            } catch (RemoteException e) {
                throw new IOException("Fehler beim Senden der Nachricht an den Client", e);
            } catch (InterruptedException e) {
                throw new IOException("Fehler beim Senden der Nachricht an den Client", e);
            }
        });

        // Runs for each inbound request before dispatch, so service code can find this session
        // and, if the context names a known login, that login session in the request context.
        this.channelAdapter.addServerInHandler(h -> {
            JGenericRequestContext.setAttribute(ClientSession.class.getName(), this);
            Object ctxValue = h.getCtxMap().get("login-session-id");
            if(ctxValue != null) {
                // A non-numeric "login-session-id" throws NumberFormatException here; an unknown
                // id just leaves the login session attribute unset.
                int sessionId = Integer.parseInt(ctxValue.toString());
                LoginSession loginSession = getLoginSession(sessionId);
                if(loginSession != null)
                    JGenericRequestContext.setAttribute(LoginSession.class.getName(), loginSession);
            }
        });

        // The client is created from the server's generic server using this adapter, so proxies
        // from getRemoteService send their calls through the lambda above.
        this.genericClient = clientEngine.getServer().getjGenericServer().createClient(channelAdapter);
    }

    /**
     * Returns a proxy whose method calls are serialized and sent to this client through the
     * channel adapter.
     */
    public <T> T getRemoteService(Class<T> apiInterface) {
        return genericClient.createProxy(apiInterface);
    }

    /**
     * Inbound path: the transport hands a received JSON request here, and the adapter dispatches
     * it and returns the response text.
     */
    String receiveJGenericMessage(String json) {
        return channelAdapter.receiveRequest(json);
    }

    /**
     * Duplicates are detected by identity, not equals, so an equal but distinct listener is still
     * added.
     */
    @Override
    public void addClientSessionListener(ClientSessionListener listener) {
        boolean isAlreadyRegistered = false;
        for (ClientSessionListener l : clientSessionListeners) {
            if (l == listener) {
                isAlreadyRegistered = true;
                break;
            }
        }
        if (!isAlreadyRegistered) {
            clientSessionListeners.add(listener);
        }
    }

    @Override
    public void removeClientSessionListener(ClientSessionListener listener) {
        // Removal uses equals, unlike the identity check in addClientSessionListener.
        clientSessionListeners.remove(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConnectionSession getConnectionSession() {
        return connectionSession;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InetSocketAddress getRemoteAddress() {
        // Cast assumes the transport always reports an InetSocketAddress.
        ensureConnected();
        return (InetSocketAddress) connectionSession.getRemoteSocketAddress();
    }

    @Override
    public String getHostName() {
        ensureConnected();
        return hostName;
    }

    @Override
    public String getClientName() {
        ensureConnected();
        return clientName;
    }

    @Override
    public String getUserName() {
        ensureConnected();
        return userName;
    }

    /**
     * Deliberately not guarded by ensureConnected; returns null until connect or reconnect has
     * parsed the uuid.
     */
    @Override
    public UUID getUuid() {
        return uuid;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LoginSession getLoginSession(int sessionId) {
        return loginSessions.get(sessionId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<LoginSession> getLoginSessions() {
        // Returns a snapshot copy, so callers may iterate while logins and logouts change the map.
        return new ArrayList<>(loginSessions.values());
    }

    @Override
    public LoginSession findLoginSessionForCompany(int companyCode) {
        // Returns the first match in the map's unordered iteration, so with several logins for one
        // company any of them may come back; logins without an employee are skipped.
        for(LoginSession loginSession : loginSessions.values())
            if(loginSession.getMitarbeiter() != null && loginSession.getMitarbeiter().getCompanyCode() == companyCode)
                return loginSession;
        return null;
    }

    protected ClientEngine getClientEngine() {
        return clientEngine;
    }

    @Override
    public ClientLicense getClientLicense() {
        return clientLicense;
    }

    @Override
    public Date getConntectedSince() {
        return conntectedSince;
    }

    @Override
    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendGenericMessageAsyncWithoutReturn(GenericRequest genericRequest) throws GenericException {
        // Fire-and-forget send delegated to the engine on this connection.
        clientEngine.sendGenericMessageAsyncWithoutReturn(connectionSession, 0, genericRequest);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GenericResponse sendGenericMessageWithReturn(GenericRequest genericRequest)
            throws GenericException, ServiceException {
        // Blocks until the client answers; the engine call does the send and the wait.
        return clientEngine.sendGenericMessageWithReturn(connectionSession, 0, genericRequest);
    }

    @Override
    public void sendMessageNotification(String icon, String notificationtype, String title, String message, long timeout,
            boolean closeable, boolean keepVisible) throws GenericException {
        // Builds a "showNotification" request for the client's "core" service and sends it without
        // waiting for an answer.
        sendGenericMessageAsyncWithoutReturn(GenericRequest.build("core",
                "showNotification",
                ClientCoreServiceConstants.Build.ShowNotificationParams(icon, notificationtype, title, message, timeout,
                        closeable, keepVisible)));
    }

    @Override
    public ClientSessionDto getClientSessionInfo() {

        // Every getter used here calls ensureConnected, so this throws IllegalStateException on a
        // session that is not connected.
        ClientSessionDto clientSessionInfo = new ClientSessionDto();
        clientSessionInfo.setClientName(getClientName());
        clientSessionInfo.setHostName(getHostName());
        clientSessionInfo.setRemoteAddress(getRemoteAddress().getAddress().getHostAddress());
        clientSessionInfo.setRemotePort(getRemoteAddress().getPort());
        clientSessionInfo.setUserName(getUserName());
        clientSessionInfo.setConnectedSince(getConntectedSince());
        clientSessionInfo.setHostLicenseInUse(getClientLicense().isHostLicenceUsed());
        clientSessionInfo.setClientUUID(getUuid().toString());

        return clientSessionInfo;
    }

    /**
     * Synchronized with connect and reconnect so a close cannot interleave with a handshake.
     * Cleanup depends on the reason, and the final steps (license release, connected flag, channel
     * and listener notification) run in every case.
     */
    synchronized void disconnected(DisconnectReason reason) {
        if (isConnected()) {
            if(reason == DisconnectReason.SHUTDOWN) {
                // On shutdown the logins are not logged out, so they stay in the saved file and
                // their state survives for reconnect.
                saveSessionPersistent();
            } else {
                if (reason == DisconnectReason.DROPPED) {
                    // Saved before the logins are logged out below, because logout removes them
                    // from the map that is serialized.
                    saveSessionPersistent();
                    LOG.warn(
                            getLogIdent() + " Der Client droppte unerwartet. Die Sitzung wird für ein nachfolgendes Reconnect gespeichert.");
                }
                if (loginSessions.size() > 0) {
                    // Local pair type so application sessions can be collected first and closed
                    // afterwards, since closing changes the login session's application list.
                    class LoginAppSession {
                        private ApplicationSession applicationSession;
                        private LoginSession loginSession;

                        public LoginAppSession(LoginSession loginSession, ApplicationSession applicationSession) {
                            this.loginSession = loginSession;
                            this.applicationSession = applicationSession;
                        }
                    }

                    List<LoginAppSession> sessions = new ArrayList<>();
                    for (LoginSession loginSession : loginSessions.values()) {
                        for (ApplicationSession applicationSession : loginSession.getApplicationSessions()) {
                            // Application sessions with id 1 are left out of the forced close and
                            // the warning.
                            if (applicationSession.getApplicationId() != 1) { // TODO: enum
                                sessions.add(new LoginAppSession(loginSession, applicationSession));
                            }
                        }
                    }

                    if (sessions.size() > 0) {
                        LOG.warn(
                                "Der Client " + getUuid() + " wurde getrennt ohne die noch laufenden Sitzungen normal abzumelden!");
                        // Close reason 7 makes applicationClosed log "Client disconnected".
                        for (LoginAppSession session : sessions) {
                            // TODO: SessionClosedReason aus common
                            applicationClosed(session.loginSession.getSessionId(), session.applicationSession.getApplicationSessionId(),
                                    7);
                        }
                    }
                }

                // Alle Logins des Clients schliessen
                List<LoginSession> sessions = new ArrayList<LoginSession>(loginSessions.values());
                // Iterates a copy because logout removes entries. Each failure is logged and the
                // loop continues, so one broken logout does not keep the other licenses held. This
                // works because connected is still true, which logout's ensureConnected needs.
                for (LoginSession loginSession : sessions) {
                    try {
                        logout(loginSession.getSessionId());
                    } catch (RuntimeException e) {
                        ClientSessionImpl.LOG.error("Fehler beim Aufruf von logout", e);
                    }
                }
            }
            // For a reconnected session conntectedSince is the restored original time, so the
            // duration covers both connections.
            Time duration = Time.parseDuration(System.currentTimeMillis() - getConntectedSince().getTime());
            LoggerUtils.info(LOG, "Disconnect: {0} - Verbunden seit: {1} Uhr, Verbindungsdauer: {2}", getLogIdent(),
                    DateUtils.createDateFormat_HH_mm_ss().format(getConntectedSince()), duration);
        } else {
            LOG.warn("Der Client " + getUuid() + " wurde getrennt obwohl der nie als verbunden markiert war");
        }

        // Runs for every reason and also when the session was never connected; nulling the field
        // prevents a second release on a repeated call.
        if (clientLicense != null) {
            ServerContext.getSingleInstance().getLicenseEngine().releaseClientLicense(clientLicense);
            clientLicense = null;
        }

        // Order matters: the flag goes false first so later calls fail fast, then the adapter
        // learns the channel is gone, then listeners are told.
        connected = false;
        channelAdapter.notifyChannelClosed();
        fireSessionClosed();
    }

    /**
     * Writes the start time and the live login session map to client_session_<uuid>.obj in the
     * core work directory; reconnect reads that same name. Failures are only logged, and a partly
     * written file is deleted in the finally block so reconnect never reads half a file.
     */
    private void saveSessionPersistent() {
        ClientSessionPersistenceData persistenceData = new ClientSessionPersistenceData();
        persistenceData.setConntectedSince(conntectedSince);
        persistenceData.setLoginSessions(loginSessions);
        String filename = "client_session_" + properties.getProperty("uuid") + ".obj";
        File persistenceDataFile = new File(ServerContext.getSingleInstance().getServerProperties().getCoreWorkPath(), filename);

        boolean success = false;
        try (final ObjectOutputStream oout = new ObjectOutputStream(new FileOutputStream(persistenceDataFile))) {
            oout.writeObject(persistenceData);
            oout.flush();
            success = true;
        } catch (FileNotFoundException e) {
            ClientSessionImpl.LOG.error("Konnte die ClientSession nicht speichern", e);
        } catch (IOException e) {
            ClientSessionImpl.LOG.error("Konnte die ClientSession nicht speichern", e);
        } finally {
            if (!success) {
                persistenceDataFile.delete();
            }
        }
    }

    /**
     * Authenticates a user on this connected client, draws a user license, registers a new login
     * session, notifies listeners and returns the session with per-service login conditions. The
     * clock check runs first, so a rejected client never reaches authentication.
     */
    LoginResult login(String kuerzel, String passwort, int firma, int programUid, String dmsClientSessionId,
            int clientPort) throws LicenseException, AuthentificationException {
        ensureConnected();

        // Zeitabweichung pruefen und blockieren wenn zu gross
        if (clientTimeDiff != Long.MIN_VALUE) {
            // 300000 ms is five minutes; a larger offset rejects the login only when the server is
            // set to block asynchronous clients.
            if (clientEngine.getServer().blockAsynchronousClients() && Math.abs(clientTimeDiff) > 300000L) {
                LOG.error(String.format("%s: Zeitabweichung zum Server zu hoch. Login wird abgelehnt", getLogIdent()));
                throw new AuthentificationException(
                        "Zeitabweichung zum Server zu hoch. Gemessene Abweichung: " + Utils.humanReadableTimeFull(clientTimeDiff));
            }
        } else {
            // With no measured offset, the login is accepted only within 60 seconds of server
            // start when the last execution flag marks an update; every other case is rejected.
            ServerContext server = clientEngine.getServer();
            Duration duration = Duration.between(server.getUpSince(), LocalDateTime.now());
            if (duration.getSeconds() <= 60 && server.getLastExecutionFlag() == DefaultUpdateEngine.EXECUTION_FLAG_UPDATE) {
                LOG.warn(String.format(
                        "%s: Zeitabweichung konnte nicht ermittelt werden. Es handelt sich jedoch um einen alten Client der gerade ein Update installiert hat. Login wird noch akzeptiert",
                        getLogIdent()));
            } else {
                LOG.error(String.format("%s: Zeitabweichung konnte nicht ermittelt werden. Login wird abgelehnt", getLogIdent()));
                throw new AuthentificationException("Zeitabweichung konnte nicht ermittelt werden. Client zu alt?");
            }
        }

        EmployeeDto mitarbeiter = null;
        User user = null;
        String dmsSessionId = null;
        LoginInfosDto loginInfos = null;
        // Program 1 gets a full login that opens a separate session id and login infos; other
        // programs are only authenticated, and guests are refused unless the program is 2.
        if (programUid == 1) {
            LoginResults loginResult = ServerContext
                    .getSingleInstance()
                    .getDmsEngine()
                    .getDmsProxy()
                    .login(kuerzel, passwort, firma, dmsClientSessionId, clientPort);
            if (loginResult == null) {
                throw new AuthentificationException("Login fehlerhaft");
            }
            user = loginResult.getUser();
            mitarbeiter = loginResult.getMitarbeiter();
            dmsSessionId = loginResult.getLoginInfos().getDmsSessionId();
            loginInfos = loginResult.getLoginInfos();
        } else {
            Pair<User, EmployeeDto> authResult = ServerContext.getSingleInstance().getDmsEngine().getDmsProxy().authUser(kuerzel, passwort, firma);
            mitarbeiter = authResult.getValue1();
            user = authResult.getValue0();

            if (user.getUserRole() == UserRole.Guest && programUid != 2) {
                throw new AuthentificationException("Gastzugang verweigert");
            }
        }

        UserLicense userLicense;
        try {
            // On failure nothing was registered yet, so the exception propagates with no session
            // to undo; for one specific error code the configured workstation pool size is logged
            // first.
            userLicense = clientLicense.requestUserLicense(kuerzel, firma, programUid);
        } catch (LicenseException e) {
            // UserLicense konnte nicht beantragt werden
            if (e.getErrorCode() == 1565) {
                LOG.warn(String.format(
                        "[Login] DMS-User: %s#%d - Login wird abgelehnt da keine Lizenzen mehr zur Verfügung stehen (Lizenzpool: %d Lizenzen) %s",
                        kuerzel, firma, clientEngine.getServer().getLicenseEngine().getMaxLicenseCount(firma, ClientType.WORKSTATION),
                        getLogIdentSuffix()));
            }
            throw e;
        }

        // The session is put into the map before listeners fire, so listeners can already find it
        // by id.
        LoginSession loginSession = createLoginSession(user, programUid, userLicense, mitarbeiter, dmsSessionId, dmsClientSessionId);
        LOG.info("[Login] DMS-User: " + loginSession + getLogIdentSuffix());
        fireUserLoggedIn(loginSession);

        JSONObject serviceConditions = new JSONObject();
        // Conditions are built only for DMS users; for anyone else the result carries an empty
        // object. Every dynamic service gets an entry, and stopped services are marked disabled
        // without a condition.
        if (loginSession.getUser() instanceof DMSUser) {
            for (DynamicServiceContext serviceContext : clientEngine.getServer().getServiceEngine().getDynamicServices()) {
                JSONObject service = new JSONObject();
                serviceConditions.put(serviceContext.getServiceId(), service);
                if (serviceContext.isRunning()) {
                    service.put("enabled", true);
                    JSONObject serviceCondition = serviceContext.getService().clientLoginServiceCondition(loginSession);
                    JSONUtils.putValueOrNull(service, "condition", serviceCondition);
                } else {
                    service.put("enabled", false);
                }
            }
        }

        return new LoginResult(loginSession, loginInfos, serviceConditions);
    }

    /**
     * An unknown id does nothing. Otherwise the session is removed first, so concurrent lookups
     * stop seeing it before the remote logout and license release.
     */
    void logout(int loginSessionId) {
        ensureConnected();

        LoginSession loginSession = removeLoginSession(loginSessionId);
        if (loginSession != null) {
            // A DMS session id exists only for sessions created through the program 1 login path
            // or restored with one; the cast assumes such sessions hold a DMSUser.
            if (loginSession.getDmsSessionId() != null) {
                DMSUser dmsUser = (DMSUser) loginSession.getUser();
                ServerContext.getSingleInstance().getDmsEngine().getDmsProxy().logout(dmsUser.getFirma(), loginSession.getDmsSessionId());
            }
            clientLicense.releaseUserLicense(loginSession.getUserLicense());
            LOG.info("[Logout] DMS-User: " + loginSession + getLogIdentSuffix());
            ((LoginSessionImpl) loginSession).fireSessionClosed();
            fireUserLoggedOut(loginSession);
        }
    }

    /**
     * Returns 0 when the login session is unknown, otherwise the value produced by the login
     * session's addApplicationSession.
     */
    int applicationStart(int loginSessionId, int applicationId) {
        ensureConnected();
        LoginSessionImpl loginSession = (LoginSessionImpl) loginSessions.get(loginSessionId);
        if (loginSession != null) {
            return loginSession.addApplicationSession(applicationId);
        }
        return 0;
    }

    /**
     * Removes the application session and logs by close reason: 0 is silent, 1 is info, 2, 7 and 8
     * are warnings, 9 is an error and any other code warns as unknown. An unknown login session is
     * ignored without a log entry.
     */
    void applicationClosed(int loginSessionId, int applicationSessionid, int closeReason) {
        ensureConnected();
        LoginSessionImpl loginSession = (LoginSessionImpl) loginSessions.get(loginSessionId);
        if (loginSession != null) {
            ApplicationSession applicationSession = loginSession.removeApplicationSession(applicationSessionid);
            if (applicationSession != null) {
                switch (closeReason) {
                    case 0:
                        break;
                    case 1:
                        LOG.info("Die Anwendung '" + applicationSession.toString() + "' am Client " + getUuid() + " wurde automatisch geschlossen");
                        break;
                    case 2:
                        LOG.warn("Die Anwendung '" + applicationSession.toString() + "' am Client " + getUuid() + " wurde unerwartet geschlossen: Killed by User");
                        break;
                    case 7:
                        LOG.warn("Die Anwendung '" + applicationSession.toString() + "' am Client " + getUuid() + " wurde unerwartet geschlossen: Client disconnected");
                        break;
                    case 8:
                        LOG.warn("Die Anwendung '" + applicationSession.toString() + "' am Client " + getUuid() + " wurde unerwartet geschlossen: Shutdownhook");
                        break;
                    case 9:
                        LOG.error("Die Anwendung '" + applicationSession.toString() + "' am Client " + getUuid() + " wurde unerwartet geschlossen: Programmabsturz");
                        break;
                    default:
                        LOG.warn("Die Anwendung '" + applicationSession.toString() + "' am Client " + getUuid() + " wurde unerwartet geschlossen: Grund (Code: " + closeReason + ") unbekant");
                }
            } else {
                LOG.warn(
                        "Die ApplicationSessionId " + applicationSessionid + " wurde nicht gefunden. Die Anwendung konnte daher nicht als geschlossen markiert werden");
            }
        }
    }

    /**
     * Applies the client's file handle operations in list order to one application session.
     * Unknown login or application sessions skip the whole list, unknown operation codes are
     * ignored, and a missing handle is logged while the remaining operations still run.
     */
    void applyFileHandleOperations(int loginSessionId, int applicationSessionId, List<DMSServiceMessages.FileHandleOperation> operations) {
        ensureConnected();
        LoginSessionImpl loginSession = (LoginSessionImpl) loginSessions.get(loginSessionId);
        if (loginSession != null) {
            ApplicationSession applicationSession = loginSession.findApplicationSession(applicationSessionId);
            if (applicationSession != null) {
                FileHandleDto fh = null;
                for (DMSServiceMessages.FileHandleOperation fhOp : operations) {
                    switch (fhOp.getOperation()) {
                        case 1:
                            // Code 1 creates the handle from the operation's file, open mode and
                            // lock flag; the returned handle is then marked with code 1.
                            fh = applicationSession.addFileHandle(fhOp.getHandleNumber(), fhOp.getFile(), fhOp.getOpenMode(), fhOp.getWithLock());
                            fh.setOperation(1);
                            break;
                        case 3:
                            // Codes 3, 5 and 7 record the operation's primary key on the existing
                            // handle; codes 11 and 13 below clear it instead.
                            fh = applicationSession.findFileHandle(fhOp.getHandleNumber());
                            if (fh != null) {
                                fh.setPrimaryKey(fhOp.getPrimaryKey());
                                fh.setOperation(3);
                            } else {
                                LOG.error("Es konnte kein File mit dem angegebenen Handle " + fhOp.getHandleNumber() + " gefunden werden");
                            }
                            break;
                        case 5:
                            fh = applicationSession.findFileHandle(fhOp.getHandleNumber());
                            if (fh != null) {
                                fh.setOperation(5);
                                fh.setPrimaryKey(fhOp.getPrimaryKey());
                            } else {
                                LOG.error("Es konnte kein File mit dem angegebenen Handle " + fhOp.getHandleNumber() + " gefunden werden");
                            }
                            break;
                        case 7:
                            fh = applicationSession.findFileHandle(fhOp.getHandleNumber());
                            if (fh != null) {
                                fh.setOperation(7);
                                fh.setPrimaryKey(fhOp.getPrimaryKey());
                            } else {
                                LOG.error("Es konnte kein File mit dem angegebenen Handle " + fhOp.getHandleNumber() + " gefunden werden");
                            }
                            break;
                        case 11:
                            fh = applicationSession.findFileHandle(fhOp.getHandleNumber());
                            if (fh != null) {
                                fh.setOperation(11);
                                fh.setPrimaryKey(null);
                            } else {
                                LOG.error("Es konnte kein File mit dem angegebenen Handle " + fhOp.getHandleNumber() + " gefunden werden");
                            }
                            break;
                        case 13:
                            fh = applicationSession.findFileHandle(fhOp.getHandleNumber());
                            if (fh != null) {
                                fh.setOperation(13);
                                fh.setPrimaryKey(null);
                            } else {
                                LOG.error("Es konnte kein File mit dem angegebenen Handle " + fhOp.getHandleNumber() + " gefunden werden");
                            }
                            break;
                        case 99:
                            // Code 99 removes the handle from the application session, and the
                            // removed object is then marked with code 99.
                            fh = applicationSession.removeFileHandle(fhOp.getHandleNumber());
                            if (fh != null) {
                                fh.setOperation(99);
                            } else {
                                LOG.error("Es konnte kein File mit dem angegebenen Handle " + fhOp.getHandleNumber() + " gefunden werden");
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Performs the handshake and returns the server properties plus per-service connect
     * conditions. The connected flag is set only at the very end, so the finally block can detect
     * any failure, checked or unchecked, and give the client license back.
     */
    synchronized Pair<Properties, JSONObject> connect(Properties properties, InflowMessage message) throws ServiceException {
        if (isConnected()) {
            throw new ServiceException("Already connected");
        }

        Properties serverProperties = null;
        JSONObject serviceConditions = new JSONObject();

        try {
            // A missing or malformed uuid property throws from UUID.fromString before any license
            // is drawn.
            uuid = UUID.fromString(properties.getProperty("uuid"));
            // Puts the client uuid into the logging context of the calling thread.
            MDC.put("clientUUID", uuid.toString());
            clientLicense = ServerContext.getSingleInstance().getLicenseEngine().requestClientLicense(ClientType.WORKSTATION);
            conntectedSince = new Date();
            this.properties = properties;
            clientName = properties.getProperty("clientname");
            hostName = properties.getProperty("hostname");
            userName = properties.getProperty("username");

            // The offset is measured on this very handshake message, so it includes the transit
            // time.
            clientTimeDiff = message.getReceivedTimestamp() - message.getHeader().getTimestamp();
            serverProperties = clientEngine.clientConnecting(this, properties);

            // Passes the measured offset back to the client with the server properties.
            serverProperties.setProperty("client.localtime.diff", clientTimeDiff + "");

            // Serviceconditions
            for (DynamicServiceContext serviceContext : clientEngine.getServer().getServiceEngine().getDynamicServices()) {
                JSONObject service = new JSONObject();
                serviceConditions.put(serviceContext.getServiceId(), service);
                if (serviceContext.isRunning()) {
                    service.put("enabled", true);
                    JSONObject serviceCondition = serviceContext.getService().clientConnectServiceCondition(this);
                    JSONUtils.putValueOrNull(service, "condition", serviceCondition);
                } else {
                    service.put("enabled", false);
                }
            }

            // Auf übermäßige Zeitabweichung des Client zum Server prüfen und ggf. Warnung loggen
            if (clientTimeDiff != Long.MIN_VALUE) {
                // Only logs here; rejection happens in login and reconnect. Example: -400000
                // exceeds 5000 and 300000, so it is traced and then warned as "-" plus the
                // readable form of 400000 ms.
                if (Math.abs(clientTimeDiff) > 5000L) {
                    LOG.trace(getLogIdent() + " weicht um " + clientTimeDiff + "ms von der Serverzeit ab");
                    if (Math.abs(clientTimeDiff) > 300000L) {
                        LOG.warn(String.format("%s: Zu hohe Zeitabweichung zum Server: %s%s", getLogIdent(), clientTimeDiff < 0 ? "-" : "",
                                Utils.humanReadableTimeFull(Math.abs(clientTimeDiff))));
                    }
                } else {
                    LOG.trace(getLogIdent() + " ist synchron zur Serverzeit");
                }
            } else {
                LOG.error(String.format("%s: Hat keine lokale Uhrzeit gesendet um damit die Zeitabweichung feststellen zu können", getLogIdent()));
            }

            // A fresh connect discards a session left from an earlier drop with the same uuid, so
            // it cannot be restored later by mistake.
            if (!reconnecting) {
                // Ohne Reconnect eine noch gespeicherte Session mit dieser uuid verwerfen
                String filename = "client_session_" + uuid + ".obj";
                File persistenceDataFile = new File(ServerContext.getSingleInstance().getServerProperties().getCoreWorkPath(), filename);
                if (persistenceDataFile.exists()) {
                    LOG.debug("Alte gespeicherte Session " + filename + " wird verworfen: Normaler Login ohne Reconnect");
                    persistenceDataFile.delete();
                }
            }

            connected = true;
            // The channel is opened only after the flag is set, so requests arriving through it
            // find a connected session.
            channelAdapter.notifyChannelOpened();
            LOG.info("Connect: " + getLogIdent());
        } catch (LicenseException e) {
            throw new ServiceException("Es konnte keine Lizenz bezogen werden", e);
        } finally {
            // Also covers runtime failures from clientConnecting or a service condition, not only
            // the LicenseException caught above.
            if (!connected) {
                // cleanup
                ServerContext.getSingleInstance().getLicenseEngine().releaseClientLicense(clientLicense);
                clientLicense = null;
            }
        }

        return Pair.with(serverProperties, serviceConditions);
    }

    /**
     * Restores a saved session: reads the file, runs a normal connect, checks the clock, then
     * re-registers each stored login with a new user license. The uuid and the reconnecting flag
     * are set before connect, so connect keeps the file and log lines carry the uuid.
     */
    synchronized ReconnectResult reconnect(Properties properties, InflowMessage message) throws ServiceException {
        reconnecting = true;
        uuid = UUID.fromString(properties.getProperty("uuid"));
        String filename = "client_session_" + properties.getProperty("uuid") + ".obj";
        File persistenceDataFile = new File(ServerContext.getSingleInstance().getServerProperties().getCoreWorkPath(), filename);
        ClientSessionPersistenceData persistenceData = null;

        if (!persistenceDataFile.exists()) {
            LOG.error("[Reconnect] Reconnect mit unbekannter Sitzung: " + persistenceDataFile.getAbsolutePath() + getLogIdentSuffix());
            throw new ServiceException("Die gespeicherte Sitzung konnte nicht gefunden werden");
        }

        try (final ObjectInputStream oin = new ObjectInputStream(new FileInputStream(persistenceDataFile))) {
            persistenceData = (ClientSessionPersistenceData) oin.readObject();
        } catch (FileNotFoundException e) {
            throw new ServiceException("Fehler beim Wiederherstellen der gespeicherten Daten aus einer vorherigen Sitzung", e);
        } catch (IOException e) {
            throw new ServiceException("Fehler beim Wiederherstellen der gespeicherten Daten aus einer vorherigen Sitzung", e);
        } catch (ClassNotFoundException e) {
            throw new ServiceException("Fehler beim Wiederherstellen der gespeicherten Daten aus einer vorherigen Sitzung", e);
        } finally {
            // The file is deleted whether or not reading worked, so each saved session can be
            // restored at most once.
            persistenceDataFile.delete();
        }

        // Throws if already connected; on success the client license needed by the loop below is
        // in place.
        Pair<Properties, JSONObject> connectResult = connect(properties, message);

        // Zeitabweichung pruefen und blockieren wenn zu gross
        if (clientTimeDiff != Long.MIN_VALUE) {
            // Same five-minute and post-update rules as login, but the failure surfaces as a
            // ServiceException and is thrown after connect has already marked the session
            // connected.
            if (clientEngine.getServer().blockAsynchronousClients() && Math.abs(clientTimeDiff) > 300000L) {
                LOG.error(String.format("%s: Zeitabweichung zum Server zu hoch. Reconnect wird abgelehnt", getLogIdent()));
                throw new ServiceException("Zeitabweichung zum Server zu hoch. Gemessene Abweichung: " + Utils.humanReadableTimeFull(clientTimeDiff));
            }
        } else {
            ServerContext server = clientEngine.getServer();
            Duration duration = Duration.between(server.getUpSince(), LocalDateTime.now());
            if (duration.getSeconds() <= 60 && server.getLastExecutionFlag() == DefaultUpdateEngine.EXECUTION_FLAG_UPDATE) {
                LOG.warn(String.format(
                        "%s: Zeitabweichung konnte nicht ermittelt werden. Es handelt sich jedoch um einen alten Client der gerade ein Update installiert hat. Reconnect wird noch akzeptiert",
                        getLogIdent()));
            } else {
                LOG.error(String.format("%s: Zeitabweichung konnte nicht ermittelt werden. Reconnect wird abgelehnt", getLogIdent()));
                throw new ServiceException("Zeitabweichung konnte nicht ermittelt werden. Client zu alt?");
            }
        }

        // Entries are fetched with get(i) for i from 0 to size minus one, and each id ends up at
        // the same index of the returned array.
        int[] loginSessionIds = new int[persistenceData.getLoginSessions().size()];
        conntectedSince = persistenceData.getConntectedSince();
        for (int i = 0; i < loginSessionIds.length; i++) {
            LoginSession loadedSession = persistenceData.getLoginSessions().get(i);
            try {
                User user = loadedSession.getUser();
                String kuerzel = user.getUserLogin();
                int firma = -1;
                if (user instanceof DMSUser) {
                    DMSUser dmsUser = (DMSUser) user;
                    firma = dmsUser.getFirma();
                    int internalMitarbeiterId = 0;

                    // Three fixed login codes map to internal employee ids firma*10 plus 2, 3 or
                    // 4; for example firma 5 with "$wF" gives 53. Any other login is looked up by
                    // firma and login name.
                    switch (kuerzel) {
                        case "%31":
                            internalMitarbeiterId = firma * 10 + 2;
                            break;

                        case "$wF":
                            internalMitarbeiterId = firma * 10 + 3;
                            break;

                        case "$st":
                            internalMitarbeiterId = firma * 10 + 4;
                            break;
                    }

                    EmployeeDto mitarbeiter = null;
                    if (internalMitarbeiterId != 0) {
                        mitarbeiter = ServerContext
                                .getSingleInstance()
                                .getDatabaseEngine()
                                .getDaoFactory()
                                .getMitarbeiterDAO()
                                .getMitarbeiterById(internalMitarbeiterId);
                    } else {
                        mitarbeiter = ServerContext
                                .getSingleInstance()
                                .getDatabaseEngine()
                                .getDaoFactory()
                                .getMitarbeiterDAO()
                                .getMitarbeiterByLoginShort(firma, kuerzel);
                    }

                    ((LoginSessionImpl) loadedSession).setMitarbeiter(mitarbeiter);
                }

                // The license is requested for the first stored application session's program, so
                // a restored session needs at least one application session; firma stays -1 for
                // users that are not DMS users.
                UserLicense userLicense = clientLicense.requestUserLicense(kuerzel, firma,
                        loadedSession.getApplicationSessions().get(0).getApplicationId());
                ((LoginSessionImpl) loadedSession).setUserLicense(userLicense);
                ((LoginSessionImpl) loadedSession).setClientSession(this);

                // Wiederhergestellte LoginSessions zuordnen
                loginSessions.put(loadedSession.getSessionId(), loadedSession);

                fireUserLoggedIn(loadedSession);

                loginSessionIds[i] = loadedSession.getSessionId();
            } catch (LicenseException e) {
                // The first license failure aborts the rest of the restore; sessions restored
                // before it stay registered.
                throw new ServiceException("Fehler beim Wiederherstellen der gespeicherten Daten aus einer vorherigen Sitzung", e);
            }
        }
        LOG.info("[Reconnect] " + getLogIdent());
        return new ReconnectResult(connectResult.getValue0(), loginSessionIds, connectResult.getValue1());
    }

    /**
     * Guard used by the getters and by the login and application operations; it reads the flag
     * through the synchronized isConnected.
     */
    private void ensureConnected() {
        if (!isConnected()) {
            throw new IllegalStateException("Session not yet connected");
        }
    }

    /**
     * The id comes from the engine, so it is unique across all client sessions. The starting
     * application session is added before registration, so reconnect can later read its program
     * from the first application session.
     */
    private LoginSession createLoginSession(User user, int programId, UserLicense userLicense, EmployeeDto mitarbeiter, String dmsSessionId,
            String dmsClientSessionId) {
        int sessionId = clientEngine.getNextLoginSessionId();
        final LoginSessionImpl session = new LoginSessionImpl(this, sessionId, user, userLicense, mitarbeiter, dmsSessionId, dmsClientSessionId);
        session.addApplicationSession(programId);
        loginSessions.put(Integer.valueOf(sessionId), session);
        return session;
    }

    private LoginSession removeLoginSession(int sessionId) {
        return loginSessions.remove(Integer.valueOf(sessionId));
    }

    /**
     * Each listener is isolated: a runtime failure is logged and the rest are still notified. The
     * copy-on-write list lets listeners add or remove themselves during the loop.
     */
    private void fireUserLoggedIn(LoginSession loginSession) {
        for (ClientSessionListener clientSessionListener : clientSessionListeners) {
            try {
                clientSessionListener.userLoggedIn(this, loginSession);
            } catch (RuntimeException e) {
                LOG.error(e.getLocalizedMessage(), e);
            }
        }
    }

    private void fireUserLoggedOut(LoginSession loginSession) {
        for (ClientSessionListener clientSessionListener : clientSessionListeners) {
            try {
                clientSessionListener.userLoggedOut(this, loginSession);
            } catch (RuntimeException e) {
                LOG.error(e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Called last in disconnected, after the flag is cleared and the license released, so
     * listeners see the final state.
     */
    private void fireSessionClosed() {
        for (ClientSessionListener clientSessionListener : clientSessionListeners) {
            try {
                clientSessionListener.sessionClosed(this);
            } catch (RuntimeException e) {
                LOG.error(e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Renders each login session by its user's name for the joined list.
        de.renvofen.commons.Utils.JoinToString<LoginSession> joinString = new de.renvofen.commons.Utils.JoinToString<LoginSession>() {
            @Override
            public String toString(LoginSession x) {
                return x.getUser().getName();
            }
        };
        // Needs a connected session, because the name, host and address getters call
        // ensureConnected. The format gives user@host, an optional " (client:name)", the remote
        // address in brackets and the logged-in user names.
        return MessageFormat.format("{0}@{1}{2} [{3}]: {4}", getUserName(), getHostName(),
                getClientName() != null ? " (client:" + getClientName() + ")" : "", getRemoteAddress(),
                Utils.joinArray(", ", joinString, getLoginSessions().toArray(new LoginSession[0])));
    }

    /**
     * Unlike toString, this works before connect: a missing socket address becomes "/unknown" and
     * a missing uuid becomes "<unbekannt>" with a warning.
     */
    @Override
    public String getLogIdent() {
        String remotAddr = null;
        InetSocketAddress socketAddress = (InetSocketAddress) connectionSession.getRemoteSocketAddress();
        if (socketAddress != null) {
            remotAddr = socketAddress.toString();
            if (!remotAddr.startsWith("/")) {
                remotAddr = "/" + remotAddr;
            }
        } else {
            remotAddr = "/unknown";
        }
        String uuid = "<unbekannt>";
        if (getUuid() == null) {
            ClientSessionImpl.LOG.warn("getLogIdent konnte keine uuid für diese Connection ermitteln");
        } else {
            uuid = getUuid().toString();
        }
        return MessageFormat.format("{0} [{1}@{2}{3}]", uuid, userName, hostName + remotAddr,
                clientName != null ? " (via " + clientName + ")" : "");
    }

    /**
     * Same text as getLogIdent but in literal braces with a trailing space, for placing in front
     * of a message; it needs the uuid to be set, since getUuid().toString() is called directly.
     */
    public String getLogIdentPrefix() {
        String remotAddr = null;
        InetSocketAddress socketAddress = (InetSocketAddress) connectionSession.getRemoteSocketAddress();
        if (socketAddress != null) {
            remotAddr = socketAddress.toString();
            if (!remotAddr.startsWith("/")) {
                remotAddr = "/" + remotAddr;
            }
        } else {
            remotAddr = "/unknown";
        }
        // In MessageFormat, '{' and '}' inside single quotes are literal braces, not argument
        // markers.
        return MessageFormat.format("'{'{0} [{1}@{2}{3}]'}' ", getUuid().toString(), userName, hostName + remotAddr,
                clientName != null ? " (via " + clientName + ")" : "");
    }

    /**
     * Suffix variant with a leading space, for appending to a message; like the prefix, it needs
     * the uuid to be set.
     */
    @Override
    public String getLogIdentSuffix() {
        String remotAddr = null;
        InetSocketAddress socketAddress = (InetSocketAddress) connectionSession.getRemoteSocketAddress();
        if (socketAddress != null) {
            remotAddr = socketAddress.toString();
            if (!remotAddr.startsWith("/")) {
                remotAddr = "/" + remotAddr;
            }
        } else {
            remotAddr = "/unknown";
        }
        return MessageFormat.format(" '{'{0} [{1}@{2}{3}]'}'", getUuid().toString(), userName, hostName + remotAddr,
                clientName != null ? " (via " + clientName + ")" : "");
    }
}
