/*
 * Declares the contract for an engine that keeps client sessions and their login sessions, finds
 * them by connection session, employee, client UUID or login session id, and sends generic
 * requests and notifications to clients. It combines the server engine and endpoint engine
 * contracts and takes listeners for client connection events.
 */
package de.pridanex.core.client;

import de.pridanex.api.client.ClientConnectionListener;
import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.EndpointEngine;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.core.engine.ServerEngine;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;

import java.io.IOException;
import java.util.List;

public interface ClientEngine extends ServerEngine, EndpointEngine {

    List<ClientSession> getClientSessions();
    ClientSession getClientSessionForConnectionSession(ConnectionSession connectionSession);
    /**
     * Looks up a session by the employee id together with the company code; the employee id alone
     * is not the key.
     */
    ClientSession findClientSessionForEmployee(int employeeId, int companyCode);
    ClientSession findClientSessionForClientUUID(String clientUUID);

    List<LoginSession> getLoginSessions(int companyCode);
    /**
     * One lookup is scoped to a connection session and the other uses the login session id alone;
     * only the scoped one declares RuntimeException.
     */
    LoginSession getLoginSession(ConnectionSession connectionSession, int loginSessionId) throws RuntimeException;
    LoginSession getLoginSession(int loginSessionId);

    /**
     * The first call returns the client's GenericResponse and may throw ServiceException; the
     * async call returns nothing and declares only GenericException.
     */
    GenericResponse sendGenericMessageWithReturn(ConnectionSession connectionSession, int loginSessionId, GenericRequest genericRequest) throws GenericException, ServiceException;
    void sendGenericMessageAsyncWithoutReturn(ConnectionSession connectionSession, int loginSessionId, GenericRequest genericRequest) throws GenericException;

    /**
     * This overload names no employee and declares no IOException; the next one targets a single
     * employee by id and company code and adds an enqueue flag.
     */
    void sendMessageNotification(String icon, String notificationtype, String title, String message, long timeout,
                                 boolean closeable, boolean keepVisible);

    void sendMessageNotification(int employeeId, int companyCode, String icon, String notificationtype, String title, String message, long timeout, boolean closeable, boolean keepVisible, boolean enqueue) throws IOException;

    void addClientConnectionListener(ClientConnectionListener clientConnectionListener);
    void removeClientConnectionListener(ClientConnectionListener clientConnectionListener);

    /**
     * Implementations that do not override this report -1 as the port.
     */
    default int getServerPort() {
        return -1;
    }
}
