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

/**
 * Engine managing client connections, which is both a ServerEngine and an EndpointEngine. It maps
 * connection sessions to client and login sessions and sends messages to clients.
 */
public interface ClientEngine extends ServerEngine, EndpointEngine {

    List<ClientSession> getClientSessions();
    ClientSession getClientSessionForConnectionSession(ConnectionSession connectionSession);
    /**
     * Looks up a session by the kopf value together with the client-side employee id; the employee
     * id alone is not the key.
     */
    ClientSession findClientSessionForEmployee(int kopf, int clientEmployeeId);
    ClientSession findClientSessionForClientUUID(String clientUUID);

    List<LoginSession> getLoginSessions(int clientId);
    /**
     * Declared as throwing RuntimeException, so callers should expect an unchecked failure here
     * rather than a checked one.
     */
    LoginSession getLoginSession(ConnectionSession connectionSession, int clientId) throws RuntimeException;
    LoginSession getLoginSession(int clientId);

    GenericResponse sendGenericMessageWithReturn(ConnectionSession connectionSession, int employeeId, GenericRequest genericRequest) throws GenericException, ServiceException;
    void sendGenericMessageAsyncWithoutReturn(ConnectionSession connectionSession, int employeeId, GenericRequest genericRequest) throws GenericException;

    void sendMessageNotification(String sender, String subject, String title, String text, long timestamp,
                                 boolean pin, boolean important);

    void sendMessageNotification(int senderEmployeeId, int recipientEmployeeId, String subject, String title, String text, String category, long timestamp, boolean pin, boolean important, boolean mandatory) throws IOException;

    void addClientConnectionListener(ClientConnectionListener clientConnectionListener);
    void removeClientConnectionListener(ClientConnectionListener clientConnectionListener);

    /**
     * Returns -1 by default, meaning no port is given; implementations with their own listening
     * port override this.
     */
    default int getServerPort() {
        return -1;
    }
}
