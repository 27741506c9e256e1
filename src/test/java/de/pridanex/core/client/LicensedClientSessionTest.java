/*
 * Drives the client life cycle past the license check: connect and login, application start, file
 * handles, a dropped connection, reconnect and logout, all through DMSService.processMessage.
 * Before each test, setUp builds a fresh DMS installation in a temp directory and runs a runtime
 * on it. It then rewires the ServerContext singleton by reflection, replacing license engine, DMS
 * engine, database engine, service engine and client engine. The DMS engine, DAO factory and
 * database engine are dynamic proxies that answer only the methods this code needs.
 * TestLicenseEngine records which user licenses are held, and dmsSessions counts the sessions the
 * DMS registered, so the tests can check what each step acquires and releases.
 */
package de.pridanex.core.client;

import static de.pridanex.core.dms.cobol.acucobol.ACUDMSEngineTest.setField;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.iscobol.io.IndexedFile;

import de.pridanex.api.comm.endpoint.ConnectionState;
import de.pridanex.api.comm.endpoint.message.InflowMessage;
import de.pridanex.api.license.ClientLicense;
import de.pridanex.api.license.UserLicense;
import de.pridanex.api.status.StatusAppender;
import de.pridanex.core.ServerContext;
import de.pridanex.core.ServerProperties;
import de.pridanex.api.db.DatabaseDialect;
import de.pridanex.core.db.DatabaseConfiguration;
import de.pridanex.core.db.DatabaseEngine;
import de.pridanex.core.db.entity.DAOFactory;
import de.pridanex.core.db.entity.MitarbeiterDAO;
import de.pridanex.core.dms.DMSEngine;
import de.pridanex.core.dms.DMSProxy;
import de.pridanex.core.dms.cobol.AbstractCobolProxy;
import de.pridanex.core.dms.cobol.iscobol.ISCobolEngine;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.license.ClientType;
import de.pridanex.core.license.LicenseEngine;
import de.pridanex.core.microservices.CoreGenericService;
import de.pridanex.core.service.ServiceEngine;
import de.pridanex.core.status.appender.DMSAppender;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.globals.Version;
import de.bravania.shared.communication.service.server.DMSServiceMessages.FileHandleOperation;
import de.bravania.shared.communication.service.server.DMSServiceMessages.FileHandleOperations;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.config.ServerConfigurationParameter;
import de.bravania.shared.license.LicenseV2;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.dms.DmsLayout;

/**
 * Was hinter der Lizenzprüfung liegt: Anmeldung, Anwendungen, Datei-Handles, Verbindungsabbruch,
 * Wiederaufnahme und Abmeldung eines Clients über den DMSService, dazu der Status-Appender "dms".
 * Die Lizenz vergibt die Lizenz-Engine dieses Tests; das DMS ist der Stand-in (stubs/standin/dms).
 */
class LicensedClientSessionTest {

    /**
     * Fixed client UUID sent by both connect and reconnect; the saved session file name contains
     * it, which is how reconnect finds the dropped login.
     */
    private static final String UUID_TEXT = "9b2e4f10-6c3a-4d8e-b1f7-0a5c2e9d4b63";

    /** Lizenz-Engine des Tests: vergibt Client- und Benutzerlizenzen und zählt die vergebenen */
    static class TestLicenseEngine extends AbstractServerEngine implements LicenseEngine {
        /**
         * Holds each granted user license until it is released; its size is the count of licenses
         * currently held.
         */
        final List<UserLicense> userLicenses = new CopyOnWriteArrayList<>();

        public String getEngineName() { return "Lizenz des Tests"; }
        public LicenseV2 getLicense() { return null; }
        /**
         * Fixed expiry date; the status test expects it back as "31.03.2027".
         */
        public LocalDate getExpiresOn() { return LocalDate.of(2027, 3, 31); }
        public ClientLicense requestClientLicense(ClientType clientType) {
            return new ClientLicense() {
                public boolean isHostLicenceUsed() { return false; }
                // Each request creates a new anonymous license and adds it to the list. Removal
                // uses Object identity, so releasing one login's license never removes another's.
                public UserLicense requestUserLicense(String kuerzel, int firma, int programUid) {
                    UserLicense license = new UserLicense() { };
                    userLicenses.add(license);
                    return license;
                }
                public void releaseUserLicense(UserLicense userLicense) { userLicenses.remove(userLicense); }
            };
        }
        public void releaseClientLicense(ClientLicense clientLicense) { }
        public int getMaxLicenseCount(int firma, ClientType clientType) { return 1; }
    }

    @TempDir
    Path dir;

    /**
     * The singleton outlives each test; setUp overwrites its fields every time, so no test depends
     * on what an earlier one left there.
     */
    private final ServerContext context = ServerContext.getSingleInstance();
    private final TestLicenseEngine license = new TestLicenseEngine();
    private ClientEngineImpl clientEngine;
    private ClientEngineImpl.CommListener listener;
    private DMSService service;
    private DMSProxy dmsProxy;

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
    }

    @BeforeEach
    void setUp() throws Exception {
        // Each test gets its own installation under the temp directory, and the runtime is pointed
        // at its root through iscobol.root.
        Path dms = DmsLayout.isCobol(dir.resolve("cps"), 7, 33, 0, 0, 0, 1);
        System.setProperty("iscobol.root", dms.toString());
        // Cleared so a value left by another test in this JVM cannot change how the runtime opens
        // files.
        System.clearProperty("iscobol.file.index.server");
        Path data = dir.resolve("cps/db/data/ctree/data");
        // One record per string, as tab-separated FIELD=value pairs. User ABC with password geheim
        // and employee number 12 is what login uses. The company name and manufacturer code FO are
        // what the status appender reports.
        DmsLayout.records(data, "ppmo", "PPMO-FIRMA=1\tPPMO-ANW1=Autohaus A\tPPMO-KDNR=4711\tPPMO-HAUPTBETR=1\tPPMO-MODULE=JJNJ");
        DmsLayout.records(data, "verw-1", "VERW-NR=1\tVERW-FNAME1A=Autohaus Beispiel");
        DmsLayout.records(data, "benu-1", "BENU-BENU=ABC\tBENU-PASSWORT=geheim\tBENU-NAME=Anna Beispiel\tBENU-MA-NR=12");
        DmsLayout.records(data, "herst-1", "HERST-CODE=FO\tHERST-KENNUNG=FORD\tHERST-BEREICH-WERKSTATT=2\tHERST-BEZ=Ford");
        // The runtime must be initialised and started before the proxy below uses it.
        ISCobolEngine runtime = new ISCobolEngine(null);
        runtime.initEngine();
        runtime.startEngine();
        // dmsProxy is a field, so the lambda reads it at call time; it is assigned in the next
        // statement, before anything calls these methods.
        DMSEngine dmsEngine = proxy(DMSEngine.class, (p, m, a) -> switch (m.getName()) {
            case "getTmpPath" -> dms.resolve("tmp");
            case "isOverrideKeyEnabled" -> false;
            case "getDmsProxy" -> dmsProxy;
            case "getFirmen" -> dmsProxy.getFirmen();
            // Both versions use the same first three numbers that were passed to DmsLayout.isCobol
            // above.
            case "getDmsVersion", "getClientVersion" -> new Version(7, 33, 0);
            default -> null;
        });
        dmsProxy = new AbstractCobolProxy(null, dmsEngine, runtime) {
        };
        MitarbeiterDAO mitarbeiterDAO = new MitarbeiterDAO(dmsEngine);
        // Only getMitarbeiterDAO answers; the employee DAO reads from the DMS engine, which is
        // where login gets employee 12.
        DAOFactory daoFactory = proxy(DAOFactory.class, (p, m, a) -> "getMitarbeiterDAO".equals(m.getName()) ? mitarbeiterDAO : null);

        // Fields are replaced through the reflection helper of ACUDMSEngineTest; the repository
        // directory is per test, inside the temp directory.
        setField(context, "repositoryDir", Files.createDirectories(dir.resolve("repo")).toFile());
        setField(context, "serverProperties", new ServerProperties(context));
        // Empty server configuration: every parameter keeps whatever default Configuration gives
        // it.
        setField(context, "serverConfig", new Configuration(new Properties(), ServerConfigurationParameter.class));
        setField(context, "licenseEngine", license);
        setField(context, "dmsEngine", dmsEngine);
        // The proxy below hands out only this configuration and the DAO factory; every other
        // database engine method returns null.
        DatabaseConfiguration database = new DatabaseConfiguration(false);
        database.setDatabaseDialect(DatabaseDialect.POSTGRESQL);
        database.setHost("127.0.0.1");
        database.setPort("5432");
        database.setDatabase("pridanex");
        database.setUser("postgres");
        database.setPass("");
        setField(context, "databaseEngine", proxy(DatabaseEngine.class, (p, m, a) -> switch (m.getName()) {
            case "getDaoFactory" -> daoFactory;
            case "getDatabaseConfiguration" -> database;
            default -> null;
        }));
        // The service engine is built after the other fields are set. The client engine is also
        // stored in the context, so lookups through the context reach the same instance the test
        // drives.
        setField(context, "serviceEngine", new ServiceEngine(context));
        clientEngine = new ClientEngineImpl(context);
        setField(context, "clientEngine", clientEngine);
        // Inner-class listener bound to this client engine; every connection state change in the
        // tests goes through it.
        listener = clientEngine.new CommListener();
        service = new DMSService(clientEngine, context);
    }

    /**
     * Wraps the bytes in an InflowMessage whose header repeats the method id, then processes it.
     * An empty answer becomes an empty JSONObject, so methods without a result can share this
     * helper.
     */
    private JSONObject call(DMSServiceTest.Connection connection, short method, byte[] data) throws Exception {
        long now = System.currentTimeMillis();
        InflowMessage message = new InflowMessage(new InflowMessage.Header("DMSService", method, now), data, now);
        byte[] answer = service.processMessage(null, connection, method, message);
        return answer.length == 0 ? new JSONObject() : new JSONObject(new String(answer, StandardCharsets.UTF_8));
    }

    private JSONObject call(DMSServiceTest.Connection connection, short method, JSONObject request) throws Exception {
        return call(connection, method, request.toString().getBytes(StandardCharsets.UTF_8));
    }

    private DMSServiceTest.Connection connection() {
        DMSServiceTest.Connection connection = new DMSServiceTest.Connection();
        // Announcing ESTABLISHED registers the client session for the connection, which every
        // later call needs.
        listener.connectionStateChanged(connection, ConnectionState.CONNECTING, ConnectionState.ESTABLISHED);
        return connection;
    }

    private static JSONObject clientProperties() {
        return new JSONObject().put("uuid", UUID_TEXT).put("hostname", "ws01").put("username", "meier");
    }

    /** Verbindet einen Client und meldet den Benutzer ABC an; liefert die LoginSession-ID */
    private int login(DMSServiceTest.Connection connection) throws Exception {
        // Connect is sent first on the same connection; its answer is ignored.
        call(connection, DMSService.METHOD_CONNECT, clientProperties());
        // The credentials and company match the benu-1 and ppmo records from setUp; only the
        // returned loginSessionId is kept.
        return call(connection, DMSService.METHOD_LOGIN, new JSONObject().put("kuerzel", "ABC").put("passwort", "geheim").put("firma", 1).put("programUid", 1)
                .put("dmsClientSessionId", "ws01-1").put("clientPort", 4711)).getInt("loginSessionId");
    }

    private ClientSessionImpl session(DMSServiceTest.Connection connection) {
        return clientEngine.getClientSessionForConnectionSession(connection);
    }

    /** Die Sitzungen, die der DMS-Stand-in angemeldet hat */
    private static int dmsSessions() throws Exception {
        // Loads the DMS session file pct1-0; a file that doesn't exist yet loads as null and
        // counts as zero.
        return IndexedFile.load("pct1-0") == null ? 0 : IndexedFile.load("pct1-0").size();
    }

    @Test
    void loginOpensDmsSessionWithEmployeeAndUserLicense() throws Exception {
        DMSServiceTest.Connection connection = connection();
        int loginSessionId = login(connection);
        // Employee 12 comes from BENU-MA-NR of user ABC, so login resolved the employee from the
        // DMS.
        assertEquals(12, session(connection).getLoginSession(loginSessionId).getMitarbeiter().getId());
        // One login means exactly one DMS session and one user license.
        assertEquals(1, dmsSessions());
        assertEquals(1, license.userLicenses.size());
    }

    @Test
    void applicationStartAddsApplicationSessionToTheLogin() throws Exception {
        DMSServiceTest.Connection connection = connection();
        int loginSessionId = login(connection);
        int applicationSessionId = call(connection, DMSService.METHOD_APPLICATION_START, new JSONObject().put("loginSessionId", loginSessionId)
                .put("applicationId", 7)).getInt("applicationSessionId");
        // Index 1, because login alone already creates the application session at index 0, as the
        // file-handle test shows.
        assertEquals(7, session(connection).getLoginSession(loginSessionId).getApplicationSessions().get(1).getApplicationId());
        assertEquals(applicationSessionId, session(connection).getLoginSession(loginSessionId).getApplicationSessions().get(1).getApplicationSessionId());
    }

    @Test
    void fileHandlesOfAnApplicationAreListedAsOpenFilesUntilClosed() throws Exception {
        DMSServiceTest.Connection connection = connection();
        int loginSessionId = login(connection);
        // The application session that login creates is at index 0; its id is the target of the
        // file operations.
        int applicationSessionId = session(connection).getLoginSession(loginSessionId).getApplicationSessions().get(0).getApplicationSessionId();
        // Two operations on handle 3 in one message. The first carries file, open mode and lock;
        // the second carries primary key 10001, which then appears in the open-file listing.
        FileHandleOperations open = FileHandleOperations.newBuilder().setLoginSessionId(loginSessionId).setApplicationSessionId(applicationSessionId)
                .addOperations(FileHandleOperation.newBuilder().setOperation(1).setHandleNumber(3).setFile("ADRE-1").setOpenMode(2).setWithLock(true))
                .addOperations(FileHandleOperation.newBuilder().setOperation(5).setHandleNumber(3).setPrimaryKey("10001")).build();
        call(connection, DMSService.METHOD_FILE_HANDLE_OPERATIONS, open.toByteArray());

        // Registers the core generic service, so "core" / "getOpenFiles" can be dispatched without
        // a client.
        CoreGenericService.installGenericService(context);
        // The filter name is lower case while the file was opened as ADRE-1; the assertion below
        // shows the match ignores case.
        GenericRequest getOpenFiles = GenericRequest.build("core", "getOpenFiles", new JSONObject().put("filter", new JSONObject().put("name", "adre-1")));
        JSONObject openFiles = context.getGenericMessageReceiverContext().fireGenericServerMessage(null, null, getOpenFiles).getResponse();
        assertEquals(1, openFiles.getJSONArray("clientSessions").length());
        assertTrue(openFiles.toString().contains("10001"));

        // Copies the request with the same session ids but replaces its operations with a single
        // operation 99 on handle 3.
        call(connection, DMSService.METHOD_FILE_HANDLE_OPERATIONS, FileHandleOperations.newBuilder(open).clearOperations()
                .addOperations(FileHandleOperation.newBuilder().setOperation(99).setHandleNumber(3)).build().toByteArray());
        // Once the handle is gone, nothing matches and the response has no clientSessions key at
        // all.
        assertFalse(context.getGenericMessageReceiverContext().fireGenericServerMessage(null, null, getOpenFiles).getResponse().has("clientSessions"));
    }

    @Test
    void droppedConnectionSavesTheSessionAndLogsOut() throws Exception {
        DMSServiceTest.Connection connection = connection();
        login(connection);
        // STOPPED, unlike the CLOSED change in DMSServiceTest, makes the engine write the session
        // to the core work path before it removes it.
        listener.connectionStateChanged(connection, ConnectionState.ESTABLISHED, ConnectionState.STOPPED);
        assertTrue(clientEngine.getClientSessions().isEmpty());
        // The saved file is named after the client UUID, which reconnect relies on.
        assertTrue(new File(context.getServerProperties().getCoreWorkPath(), "client_session_" + UUID_TEXT + ".obj").exists());
        assertEquals(0, dmsSessions());
        assertTrue(license.userLicenses.isEmpty());
    }

    @Test
    void reconnectRestoresTheSavedLoginWithItsEmployee() throws Exception {
        DMSServiceTest.Connection dropped = connection();
        int loginSessionId = login(dropped);
        // The connection is dropped first, so the saved session file exists before a new
        // connection asks to reconnect.
        listener.connectionStateChanged(dropped, ConnectionState.ESTABLISHED, ConnectionState.STOPPED);

        DMSServiceTest.Connection connection = connection();
        // Reconnect sends the same client properties; the UUID in them selects the saved file.
        JSONObject result = call(connection, DMSService.METHOD_RECONNECT, clientProperties());
        assertEquals(loginSessionId, result.getJSONArray("loginSessionIds").getInt(0));
        assertEquals(12, session(connection).getLoginSession(loginSessionId).getMitarbeiter().getId());
        // The drop released the license, so exactly one being held again shows the restore
        // acquired a new one.
        assertEquals(1, license.userLicenses.size());
    }

    @Test
    void logoutClosesTheDmsSessionAndReleasesTheUserLicense() throws Exception {
        DMSServiceTest.Connection connection = connection();
        int loginSessionId = login(connection);
        // Logout must remove the login session, close its DMS session and release its user
        // license.
        call(connection, DMSService.METHOD_LOGOUT, new JSONObject().put("loginSessionId", loginSessionId));
        assertNull(session(connection).getLoginSession(loginSessionId));
        assertEquals(0, dmsSessions());
        assertTrue(license.userLicenses.isEmpty());
    }

    @Test
    void dmsStatusAppenderReportsLicenseCompaniesAndEmployees() {
        // The appender reads everything through the context wired in setUp.
        JSONObject status = new DMSAppender(context).pullStatus(StatusAppender.Interval.EarlyDaily);
        // Formats getExpiresOn of the test license as day.month.year.
        assertEquals("31.03.2027", status.getString("license.valid.until"));
        assertEquals("manual", status.getString("update.mode"));
        // No login has happened in this test, so company 1 reports zero sessions.
        assertEquals(0, status.getJSONObject("dms_status").getJSONObject("1").getInt("sitzungen"));
        // The first company entry combines the verw-1, herst-1 and benu-1 records written in
        // setUp.
        JSONObject company = status.getJSONArray("company_configurations").getJSONObject(0);
        assertEquals("Autohaus Beispiel", company.getString("companyName"));
        assertEquals("FO", company.getJSONArray("hersteller").getJSONObject(0).getString("code"));
        assertEquals("ABC", company.getJSONArray("mitarbeiter").getJSONObject(0).getString("login"));
    }
}
