/*
 * Dispatches the DMSService methods of a connection to the ClientSessionImpl that the client
 * engine maps to that connection. File handle operations arrive as protobuf and get an empty
 * reply. Every other method takes a JSON object (UTF-8) and answers with one. While a message is
 * processed, the client session is published in a thread-local and the logging MDC is filled. Both
 * are cleared in finally. Parse, license, authentication and runtime failures are turned into
 * ServiceExceptions with distinct error codes.
 */
package de.pridanex.core.client;

import de.pridanex.api.auth.AuthentificationException;
import de.pridanex.api.comm.endpoint.CommEngine;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.api.comm.endpoint.message.InflowMessage;
import de.pridanex.api.comm.endpoint.service.Service;
import de.pridanex.api.comm.endpoint.service.ServiceMethod;
import de.pridanex.api.license.LicenseException;
import de.pridanex.core.ServerContext;
import de.pridanex.core.log.LoggerUtils;
import de.bravania.shared.communication.service.server.DMSServiceMessages;
import de.bravania.shared.communication.service.server.DMSServiceStatics;

import com.google.protobuf.InvalidProtocolBufferException;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.javatuples.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Der Dienst "DMSService", über den sich die Arbeitsplätze verbinden, an- und abmelden und ihre
 * Anwendungen und Datei-Handles melden. Anfragen und Antworten sind JSON-Objekte (UTF-8), die
 * Datei-Handle-Operationen {@link DMSServiceMessages.FileHandleOperations}.
 */
public class DMSService implements Service, DMSServiceStatics {

    /**
     * These numbers must match both the ServiceMethod list and the switch in process. A method
     * listed without a case is rejected with code -10.
     */
    static final short METHOD_CONNECT = 1;
    static final short METHOD_RECONNECT = 2;
    static final short METHOD_LOGIN = 3;
    static final short METHOD_LOGOUT = 4;
    static final short METHOD_APPLICATION_START = 5;
    static final short METHOD_APPLICATION_CLOSED = 6;
    static final short METHOD_FILE_HANDLE_OPERATIONS = 7;

    /** Fehlercode einer abgewiesenen Anmeldung */
    static final int ERROR_AUTHENTIFICATION = -30;

    private final ClientEngineImpl clientEngine;

    public DMSService(ClientEngineImpl clientEngine, ServerContext serverContext) {
        this.clientEngine = clientEngine;
    }

    @Override
    public String getServiceName() {
        return Service_Name;
    }

    @Override
    public ServiceMethod[] getServiceMethods() {
        return new ServiceMethod[] {
                new ServiceMethod(METHOD_CONNECT, "connect", "Verbindungsaufbau eines Clients"),
                new ServiceMethod(METHOD_RECONNECT, "reconnect", "Wiederaufnahme einer gespeicherten Sitzung"),
                new ServiceMethod(METHOD_LOGIN, "login", "Anmeldung eines Benutzers"),
                new ServiceMethod(METHOD_LOGOUT, "logout", "Abmeldung eines Benutzers"),
                new ServiceMethod(METHOD_APPLICATION_START, "applicationStart", "Start einer Anwendung"),
                new ServiceMethod(METHOD_APPLICATION_CLOSED, "applicationClosed", "Ende einer Anwendung"),
                new ServiceMethod(METHOD_FILE_HANDLE_OPERATIONS, "fileHandleOperations", "Datei-Operationen einer Anwendung") };
    }

    @Override
    public byte[] processMessage(CommEngine commEngine, ConnectionSession session, short targetMethod, InflowMessage message) throws ServiceException {
        ClientSessionImpl clientSession = clientEngine.getClientSessionForConnectionSession(session);
        if (clientSession == null) {
            throw new ServiceException("Für diese Verbindung konnte keine ClientSession ermittelt werden");
        }
        // Set before any processing and removed in finally, so a pooled thread does not keep the
        // session into the next message.
        ClientSessionImpl.CurrentClientSession.set(clientSession);
        try {
            LoggerUtils.mdcHelperSetValues(session);
            // Handled before JSON parsing, because this payload is protobuf rather than JSON text.
            if (targetMethod == METHOD_FILE_HANDLE_OPERATIONS) {
                DMSServiceMessages.FileHandleOperations operations = DMSServiceMessages.FileHandleOperations.parseFrom(message.getData());
                clientSession.applyFileHandleOperations(operations.getLoginSessionId(), operations.getApplicationSessionId(), operations.getOperationsList());
                return new byte[0];
            }
            // A null or empty payload becomes an empty object. Methods whose keys are all optional
            // still run; required keys then fail with code -20.
            JSONObject request = message.getData() == null || message.getData().length == 0 ? new JSONObject()
                    : new JSONObject(new String(message.getData(), StandardCharsets.UTF_8));
            return process(clientSession, targetMethod, request, message).toString().getBytes(StandardCharsets.UTF_8);
        } catch (InvalidProtocolBufferException | JSONException e) {
            throw new ServiceException(-20, "Falscher oder unbekannter Parameter: " + e.getLocalizedMessage());
        } catch (LicenseException e) {
            throw new ServiceException(e.getErrorCode(), e.getLocalizedMessage(), e);
        } catch (AuthentificationException e) {
            throw new ServiceException(ERROR_AUTHENTIFICATION, e.getLocalizedMessage(), e);
        } catch (RuntimeException e) {
            throw new ServiceException(Integer.MAX_VALUE, e.getLocalizedMessage(), e);
        } finally {
            ClientSessionImpl.CurrentClientSession.remove();
            LoggerUtils.mdcHelperClear();
        }
    }

    private JSONObject process(ClientSessionImpl clientSession, short targetMethod, JSONObject request, InflowMessage message)
            throws ServiceException, LicenseException, AuthentificationException {
        JSONObject response = new JSONObject();
        switch (targetMethod) {
            case METHOD_CONNECT: {
                Pair<Properties, JSONObject> result = clientSession.connect(toProperties(request), message);
                response.put("properties", new JSONObject(result.getValue0()));
                response.put("serviceConditions", result.getValue1());
                return response;
            }
            case METHOD_RECONNECT: {
                ClientSessionImpl.ReconnectResult result = clientSession.reconnect(toProperties(request), message);
                response.put("properties", new JSONObject(result.serverProperties()));
                response.put("loginSessionIds", new JSONArray(result.loginSessionIds()));
                response.put("serviceConditions", result.serviceConditions());
                return response;
            }
            case METHOD_LOGIN: {
                // "kuerzel", "passwort", "firma" and "programUid" are required.
                // "dmsClientSessionId" defaults to null and "clientPort" to 0.
                ClientSessionImpl.LoginResult result = clientSession.login(request.getString("kuerzel"), request.getString("passwort"), request.getInt("firma"),
                        request.getInt("programUid"), request.optString("dmsClientSessionId", null), request.optInt("clientPort", 0));
                response.put("loginSessionId", result.loginSession().getSessionId());
                // "employee" and "loginInfos" are added only when present, so clients must treat
                // them as optional.
                if (result.loginSession().getMitarbeiter() != null) {
                    response.put("employee", result.loginSession().getMitarbeiter().toJSON());
                }
                if (result.dmsLoginIfos() != null) {
                    response.put("loginInfos", result.dmsLoginIfos().toJSON());
                }
                response.put("serviceConditions", result.serviceConditions());
                return response;
            }
            case METHOD_LOGOUT:
                clientSession.logout(request.getInt("loginSessionId"));
                return response;
            case METHOD_APPLICATION_START:
                response.put("applicationSessionId", clientSession.applicationStart(request.getInt("loginSessionId"), request.getInt("applicationId")));
                return response;
            case METHOD_APPLICATION_CLOSED:
                // A missing "closeReason" is passed on as 0.
                clientSession.applicationClosed(request.getInt("loginSessionId"), request.getInt("applicationSessionId"), request.optInt("closeReason", 0));
                return response;
            default:
                throw new ServiceException(-10, "Unbekannte Methode: " + targetMethod);
        }
    }

    /**
     * Every value becomes its string form, so {"port":8080} gives "8080", a nested object gives
     * its JSON text and a JSON null gives "null".
     */
    private static Properties toProperties(JSONObject request) {
        Properties properties = new Properties();
        for (String key : request.keySet()) {
            properties.setProperty(key, String.valueOf(request.get(key)));
        }
        return properties;
    }
}
