/*
 * Sets up a LoggerEngineImpl on the shared ServerContext, injecting a fresh repository, server
 * properties and an empty configuration by reflection. A DatabaseEngine proxy connects to a
 * TestDatabase and keeps the EngineStateListener that the logger engine registers. Because of
 * this, the test itself decides when the database counts as initialized and when it stops. The
 * test logs, fires INITIALIZED, and polls the logs table for the row. It then raises the server
 * level and fires STOPPING before shutdown.
 */
package de.pridanex.core.log;

import static de.pridanex.core.dms.cobol.acucobol.ACUDMSEngineTest.setField;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.core.ServerContext;
import de.pridanex.core.ServerProperties;
import de.pridanex.core.db.DatabaseEngine;
import de.pridanex.core.db.TestDatabase;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.EngineStateListener;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.config.ServerConfigurationParameter;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.event.Level;

/**
 * Die Log-Einträge des Servers landen in der Tabelle logs (neue Datenbank mit dem Schema des Servers je Lauf),
 * sobald die Datenbank-Engine initialisiert ist.
 */
class LoggerEngineImplTest {

    /**
     * Created inside the test and dropped after each test.
     */
    private TestDatabase database;

    @TempDir
    Path dir;

    @AfterEach
    void tearDown() throws Exception {
        database.drop();
    }

    @Test
    void logEntriesAreWrittenToTheLogTableAndServerLevelChanges() throws Exception {
        database = new TestDatabase();
        ServerContext context = ServerContext.getSingleInstance();
        setField(context, "repositoryDir", Files.createDirectories(dir.resolve("repository")).toFile());
        setField(context, "serverProperties", new ServerProperties(context));
        // An empty configuration leaves the server level at the INFO asserted after initEngine.
        setField(context, "serverConfig", new Configuration(new Properties(), ServerConfigurationParameter.class));
        // A one-element array, so the handler lambda can store the listener. A captured local
        // variable must be effectively final.
        EngineStateListener[] listener = new EngineStateListener[1];
        DatabaseEngine databaseEngine = (DatabaseEngine) Proxy.newProxyInstance(DatabaseEngine.class.getClassLoader(), new Class<?>[] { DatabaseEngine.class },
                (p, m, a) -> switch (m.getName()) {
                    case "addEngineStateListener" -> { listener[0] = (EngineStateListener) a[0]; yield null; }
                    case "isDatabaseAvailable" -> true;
                    case "getConnection" -> database.connect();
                    default -> null;
                });
        setField(context, "databaseEngine", databaseEngine);

        LoggerEngineImpl loggerEngine = new LoggerEngineImpl(context);
        loggerEngine.initEngine();
        assertEquals(Level.INFO, loggerEngine.getServerLogLevel());

        // The client UUID in the MDC must reach the client_uuid column. Clearing the MDC keeps it
        // off later entries.
        MDC.put(LoggerUtils.MDC_CLIENT_UUID, "5f0c2a4e-1d7b-4c55-9a51-3f2f0e6b7c10");
        LoggerFactory.getLogger("de.pridanex.core.test.Werkstatt").warn("Auftrag {} gesperrt", 815);
        MDC.clear();
        // DEBUG is below the server level INFO, so this line must not reach the table. The poll
        // later asserts a single row.
        LoggerFactory.getLogger("de.pridanex.core.test.Werkstatt").debug("unter dem Server-Level");

        // Both lines are logged before the database reports INITIALIZED, yet the poll below still
        // expects the WARN row once this event is delivered.
        listener[0].engineStateChanged(databaseEngine, EngineState.INITIALIZED);
        String sql = "SELECT level::text, message, client_uuid::text FROM logs WHERE logger = 'de.pridanex.core.test.Werkstatt' ORDER BY id";
        // Polls every 500 ms for up to 15 s, and each round opens its own connection for the
        // query.
        long until = System.currentTimeMillis() + 15_000;
        boolean found = false;
        while (!found && System.currentTimeMillis() < until) {
            Thread.sleep(500);
            try (Connection c = database.connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                if (rs.next()) {
                    assertEquals("WARN", rs.getString(1));
                    assertEquals("Auftrag 815 gesperrt", rs.getString(2));
                    assertEquals("5f0c2a4e-1d7b-4c55-9a51-3f2f0e6b7c10", rs.getString(3));
                    // found is set only when exactly one row matches. With a second row, the loop
                    // keeps polling until time runs out and the assertion fails.
                    found = !rs.next();
                }
            }
        }
        assertTrue(found, "genau ein Eintrag in logs erwartet");

        loggerEngine.setServerLogLevel(Level.DEBUG);
        // The new server level is also the level reported for this logger.
        assertEquals(Level.DEBUG, loggerEngine.getLoggerLogLevel("de.pridanex.core.test.Werkstatt"));
        listener[0].engineStateChanged(databaseEngine, EngineState.STOPPING);
        loggerEngine.shutdownEngine();
    }
}
