/*
 * Runs MessageEngineImpl against a fresh TestDatabase per test, with the ServerContext singleton's
 * databaseEngine swapped for dynamic proxies that answer only the calls the message DAO path
 * needs. Employee objects act as logged-in clients: their calls go in through
 * genericServletRequest, and whatever the engine sends back to their ClientSession is recorded in
 * an inbox. The test drives register, sendMessage and disconnect, then checks delivery to online
 * and later-registering employees, the sender check, the stored row count and receive_time through
 * direct SQL. Because delivery can arrive on other threads, assertions that follow registration
 * are preceded by waitFor polling.
 */
package de.pridanex.core.message;

import static de.pridanex.core.dms.cobol.acucobol.ACUDMSEngineTest.setField;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.core.ServerContext;
import de.pridanex.core.db.DatabaseEngine;
import de.pridanex.core.db.TestDatabase;
import de.pridanex.core.db.entity.DAOFactory;
import de.pridanex.core.db.entity.MessageDAO;
import de.pridanex.core.generic.GenericServletParameter;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.bravania.shared.dto.EmployeeDto;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Nachrichten zwischen angemeldeten Mitarbeitern über das Modul "message", gespeichert in einer neuen
 * Datenbank mit dem Schema des Servers je Lauf.
 */
class MessageEngineImplTest {

    private TestDatabase database;
    private MessageEngineImpl engine;

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> switch (m.getName()) {
            case "hashCode" -> System.identityHashCode(p);
            case "equals" -> p == a[0];
            case "toString" -> type.getSimpleName();
            default -> handler.invoke(p, m, a);
        });
    }

    @BeforeEach
    void setUp() throws Exception {
        database = new TestDatabase();
        // Two DatabaseEngine proxies are used: this one only opens connections to the test
        // database for the DAO, while the one set into the context only hands out the DAOFactory.
        // messageDAO must exist before the factory proxy because its lambda captures it.
        MessageDAO messageDAO = new MessageDAO(proxy(DatabaseEngine.class, (p, m, a) -> "getConnection".equals(m.getName()) ? database.connect() : null));
        DAOFactory daoFactory = proxy(DAOFactory.class, (p, m, a) -> "getMessageDAO".equals(m.getName()) ? messageDAO : null);
        DatabaseEngine databaseEngine = proxy(DatabaseEngine.class, (p, m, a) -> "getDaoFactory".equals(m.getName()) ? daoFactory : null);
        ServerContext context = ServerContext.getSingleInstance();
        // The singleton is shared across tests, so its databaseEngine is overwritten before each
        // test to point at that test's freshly created database.
        setField(context, "databaseEngine", databaseEngine);

        engine = new MessageEngineImpl(context);
        // initEngine runs before startEngine; the engine is used only after both.
        engine.initEngine();
        engine.startEngine();
    }

    @AfterEach
    void tearDown() throws Exception {
        // Each test gets its own database, so rows from one test never reach the next.
        database.drop();
    }

    /** Ein angemeldeter Mitarbeiter; was der Server an seinen Client sendet, landet in inbox */
    private class Employee {
        /**
         * Thread-safe list because the engine may add to it from other threads while waitFor and
         * received read it from the test thread.
         */
        final List<GenericRequest> inbox = new CopyOnWriteArrayList<>();
        final ClientSession clientSession;
        final LoginSession loginSession;

        Employee(int id) {
            EmployeeDto dto = new EmployeeDto();
            dto.setId(id);
            dto.setCompanyCode(1);
            dto.setFullName("Mitarbeiter " + id);
            // Only sendGenericMessageAsyncWithoutReturn is recorded; getLogIdentSuffix gets a
            // string, every other call returns null.
            clientSession = proxy(ClientSession.class, (p, m, a) -> {
                if ("sendGenericMessageAsyncWithoutReturn".equals(m.getName())) inbox.add((GenericRequest) a[0]);
                return "getLogIdentSuffix".equals(m.getName()) ? "" : null;
            });
            // The engine learns who is calling from getMitarbeiter, so this dto's id (and company
            // 1) is the identity checked against a message's sender.
            loginSession = proxy(LoginSession.class, (p, m, a) -> "getMitarbeiter".equals(m.getName()) ? dto : null);
        }

        void call(String method, JSONObject params) throws GenericException {
            engine.genericServletRequest(method, new GenericServletParameter(clientSession, loginSession, params));
        }

        void register(int id) throws GenericException {
            // Presence payload with company 1, the given employee id and state 1.
            call("register", new JSONObject().put("messageUserPresenceState", new JSONObject().put("firma", 1).put("mitarbeiterId", id).put("state", 1)));
        }

        List<JSONObject> received(String method) {
            // Returns the params of recorded requests with that method name, in arrival order.
            return inbox.stream().filter(r -> method.equals(r.getMethod())).map(GenericRequest::getParams).toList();
        }
    }

    /**
     * Gives up silently after 10 seconds; the assertion that follows then reports the failure.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            Thread.sleep(50);
        }
    }

    @Test
    void messagesReachOnlineAndLaterRegisteringEmployees() throws Exception {
        Employee a = new Employee(11);
        Employee b = new Employee(12);
        a.register(11);
        b.register(12);
        // a erfährt den Präsenz-Status von b
        waitFor(() -> !a.received("receivePresenceState").isEmpty());
        // a registered first, so the first presence state a receives is b's, id 12.
        assertEquals(12, a.received("receivePresenceState").get(0).getJSONObject("messageUserPresenceState").getInt("mitarbeiterId"));

        a.call("sendMessage", new JSONObject().put("message", new JSONObject().put("sender", 11).put("owner", 12).put("message", "Kaffee?")));
        // Checked without waitFor: the message to the online owner 12 is expected in b's inbox as
        // soon as the call returns.
        assertEquals("Kaffee?", b.received("receiveMessage").get(0).getJSONObject("message").getString("message"));

        // Nachricht an den noch nicht angemeldeten Mitarbeiter 13 wird bei seiner Anmeldung zugestellt
        a.call("sendMessage", new JSONObject().put("message", new JSONObject().put("sender", 11).put("owner", 13).put("message", "Später lesen")));
        // The message to 13 is sent before c exists, so it can only be delivered from storage when
        // c registers.
        Employee c = new Employee(13);
        c.register(13);
        waitFor(() -> !c.received("receiveMessage").isEmpty());
        assertEquals("Später lesen", c.received("receiveMessage").get(0).getJSONObject("message").getString("message"));

        // Nur im eigenen Namen
        assertThrows(GenericException.class,
                () -> b.call("sendMessage", new JSONObject().put("message", new JSONObject().put("sender", 11).put("owner", 13).put("message", "x"))));

        try (Connection conn = database.connect(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT count(*) FROM message")) {
            rs.next();
            // Two rows: the messages to 12 and 13; the one rejected for a foreign sender is not
            // stored.
            assertEquals(2, rs.getInt(1));
        }
        // Der später angemeldete Mitarbeiter erhält die gespeicherte Nachricht genau einmal
        assertEquals(1, c.received("receiveMessage").size());

        // Die Zustellung ist mit der Nachricht gespeichert: bei der nächsten Registrierung kommt sie nicht erneut
        waitFor(() -> count("SELECT count(*) FROM message WHERE owner = 13 AND receive_time IS NOT NULL") == 1);
        assertEquals(1, count("SELECT count(*) FROM message WHERE owner = 13 AND receive_time IS NOT NULL"));
        // c leaves before a new session for the same employee 13 registers.
        c.call("disconnect", new JSONObject().put("messageUserPresenceState", new JSONObject()));
        Employee again = new Employee(13);
        again.register(13);
        // Waits until two presence states arrived, then gives a late receiveMessage 300 ms to show
        // up before asserting that none came.
        waitFor(() -> again.received("receivePresenceState").size() == 2);
        Thread.sleep(300);
        assertEquals(0, again.received("receiveMessage").size());
    }

    /**
     * Wraps checked exceptions in IllegalStateException so the query can run inside the
     * BooleanSupplier passed to waitFor.
     */
    private int count(String sql) {
        try (Connection conn = database.connect(); Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
