/*
 * Verifies that a client connect through DMSService is refused when the license engine grants no
 * license, and that the refused client leaves no session behind. Connection implements
 * ConnectionSession without any network and keeps only session attributes, so the test can drive
 * ClientEngineImpl directly. The connection is first announced as ESTABLISHED through the engine's
 * CommListener, which creates the client session. A connect message is then processed and expected
 * to fail. Finally the connection is closed through the listener. LicensedClientSessionTest reuses
 * the same Connection class.
 */
package de.pridanex.core.client;

import static de.pridanex.core.dms.cobol.acucobol.ACUDMSEngineTest.setField;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.ConnectionState;
import de.pridanex.api.comm.endpoint.ConnectionStateListener;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.api.comm.endpoint.message.InflowMessage;
import de.pridanex.core.ServerContext;
import de.pridanex.core.license.LicenseEngineImpl;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DMSServiceTest {

    /** Verbindung ohne Netz: hält nur die Attribute der Sitzung */
    static class Connection implements ConnectionSession {
        /**
         * Session attributes live only in this map, so whatever the engine stores per connection
         * stays inside the test object.
         */
        final Map<String, Object> attributes = new HashMap<>();
        public ConnectionState getConnectionState() { return ConnectionState.ESTABLISHED; }
        public SocketAddress getRemoteSocketAddress() { return new InetSocketAddress("127.0.0.1", 40000); }
        public Object getSessionAttribute(String key) { return attributes.get(key); }
        public void setSessionAttribute(String key, Object value) { attributes.put(key, value); }
        public void addConnectionStateListener(ConnectionStateListener listener) { }
        public void removeConnectionSessionListener(ConnectionStateListener listener) { }
        /**
         * A synchronous call back to the client throws, which would fail the test; the
         * asynchronous variant, listener registration and close do nothing.
         */
        public byte[] callRemoteMethod(String serviceName, short methodId, byte[] data) { throw new UnsupportedOperationException(); }
        public void callRemoteMethodAsync(String serviceName, short methodId, byte[] data, Consumer<byte[]> callback) { }
        public void close() { }
    }

    @Test
    void connectIsRefusedWithoutWorkstationLicence() throws Exception {
        ServerContext serverContext = ServerContext.getSingleInstance();
        // Replaces the license engine of the JVM-wide singleton by reflection; the expected
        // refusal below depends on this engine granting no license here.
        setField(serverContext, "licenseEngine", new LicenseEngineImpl(serverContext));

        ClientEngineImpl clientEngine = new ClientEngineImpl(serverContext);
        Connection connection = new Connection();
        ClientEngineImpl.CommListener listener = clientEngine.new CommListener();
        // The change from CONNECTING to ESTABLISHED makes the engine create the client session
        // that the next line looks up for this connection.
        listener.connectionStateChanged(connection, ConnectionState.CONNECTING, ConnectionState.ESTABLISHED);
        ClientSessionImpl clientSession = clientEngine.getClientSessionForConnectionSession(connection);

        JSONObject properties = new JSONObject().put("uuid", "5f0c2a4e-1d7b-4c55-9a51-3f2f0e6b7c10").put("hostname", "ws01").put("username", "meier");
        long now = System.currentTimeMillis();
        // The header carries the same service name and method id as passed to processMessage; the
        // body is the client properties as UTF-8 JSON.
        InflowMessage message = new InflowMessage(new InflowMessage.Header("DMSService", DMSService.METHOD_CONNECT, now), properties.toString().getBytes(StandardCharsets.UTF_8), now);

        ServiceException e = assertThrows(ServiceException.class,
                () -> new DMSService(clientEngine, serverContext).processMessage(null, connection, DMSService.METHOD_CONNECT, message));
        assertEquals("Es konnte keine Lizenz bezogen werden", e.getMessage());
        // The session still exists after the refusal but must not be marked as connected.
        assertFalse(clientSession.isConnected());

        // Die Trennung des abgewiesenen Clients entfernt seine Sitzung
        listener.connectionStateChanged(connection, ConnectionState.ESTABLISHED, ConnectionState.CLOSED);
        // The engine is new in this test, so an empty list shows that the CLOSED change removed
        // the one session the connection created.
        assertTrue(clientEngine.getClientSessions().isEmpty());
    }
}
