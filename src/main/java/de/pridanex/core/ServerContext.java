/*
 * Acts as the single, lazily created hub of the server process. On boot it checks the environment
 * and locks the repository, loads configuration and properties, then builds the server engines in
 * a fixed order and runs them through init, start and delayed-start phases. After that it
 * registers message services, cron jobs and status appenders. Every stop, reboot and the JVM
 * shutdown hook ends in _shutdown, which stops the same engines in reverse order and exits with
 * 100 for a reboot or the stored exit code otherwise. The persisted server.execution-flag is 8
 * while booting, 9 once running, and 1, 2 or a forced value after a clean stop, so the next boot
 * can tell how the last run ended. Configuration changes pass through setConfig, which has every
 * registered listener test and then apply them.
 */
package de.pridanex.core;

import de.pridanex.api.VERSION;
import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.api.comm.socket.SocketEngine;
import de.pridanex.api.http.HTTPServerException;
import de.pridanex.core.auth.AuthenticationEngine;
import de.pridanex.core.auth.DefaultAuthenticationEngine;
import de.pridanex.core.central.CentralServerEngine;
import de.pridanex.core.central.DefaultCentralServerEngine;
import de.pridanex.core.client.ClientEngine;
import de.pridanex.core.client.ClientEngineImpl;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeEventImpl;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.config.ConfigurationChangeResult;
import de.pridanex.core.config.ConfigurationListener;
import de.pridanex.core.config.PersistenceConfiguration;
import de.pridanex.core.cron.CronEngine;
import de.pridanex.core.cron.DefaultCronEngine;
import de.pridanex.core.db.DatabaseEngine;
import de.pridanex.core.db.DefaultDatabaseEngine;
import de.pridanex.core.db.JPAEventListener;
import de.pridanex.core.dms.DMSEngine;
import de.pridanex.core.dms.cobol.acucobol.ACUDMSEngine;
import de.pridanex.core.dms.cobol.iscobol.ISCobolDMSEngine;
import de.pridanex.core.dms.file.Adre;
import de.pridanex.core.dms.file.Auko;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.ServerEngine;
import de.pridanex.core.generic.GenericServerMessageEngine;
import de.pridanex.core.generic.GenericServerMessageReceiverContext;
import de.pridanex.core.httpserver.DefaultHTTPServerEngine;
import de.pridanex.core.httpserver.HTTPServerEngine;
import de.pridanex.core.license.LicenseEngine;
import de.pridanex.core.license.LicenseEngineImpl;
import de.pridanex.core.log.LoggerEngine;
import de.pridanex.core.log.LoggerEngineImpl;
import de.pridanex.core.log.LoggerUtils;
import de.pridanex.core.mail.DefaultMailEngine;
import de.pridanex.core.mail.MailEngine;
import de.pridanex.core.message.MessageEngine;
import de.pridanex.core.message.MessageEngineImpl;
import de.pridanex.core.microservices.BarcodeService;
import de.pridanex.core.microservices.CoreGenericService;
import de.pridanex.core.microservices.Microservice;
import de.pridanex.core.microservices.TSEService;
import de.pridanex.core.microservices.TestGenericMessageReceiver;
import de.pridanex.core.microservices.UtilsService;
import de.pridanex.core.microservices.fileserver.FileServerService;
import de.pridanex.core.microservices.filetransfer.FileTransferService;
import de.pridanex.core.microservices.printserver.PrintService;
import de.pridanex.core.script.ScriptEngine;
import de.pridanex.core.service.ServiceEngine;
import de.pridanex.core.sms.SMSEngine;
import de.pridanex.core.sms.SMSEngineImpl;
import de.pridanex.core.socket.DefaultSocketServerEngine;
import de.pridanex.core.socket.udp.UDPServerEngine;
import de.pridanex.core.spool.ServerSpoolerEngine;
import de.pridanex.core.spool.SpoolerEngineImpl;
import de.pridanex.core.statics.Environment;
import de.pridanex.core.statics.ServerConstants;
import de.pridanex.core.statics.StaticUpgrader;
import de.pridanex.core.status.ServerStatusEngine;
import de.pridanex.core.status.StatusEngineImpl;
import de.pridanex.core.status.appender.CoreAppender;
import de.pridanex.core.status.appender.DMSAppender;
import de.pridanex.core.status.appender.DMSDatenListAppender;
import de.pridanex.core.status.appender.FileStatusAppender;
import de.pridanex.core.status.appender.HostEnvironmentAppender;
import de.pridanex.core.status.appender.nachtroutine.NachtroutineAppender;
import de.pridanex.core.update.DefaultUpdateEngine;
import de.pridanex.core.update.UpdateEngine;
import de.pridanex.core.update.UpdateException;
import de.pridanex.core.utils.DateUtils;
import de.pridanex.core.utils.JSingleInstance;
import de.pridanex.core.utils.OpenFilesCleanupListener;
import de.pridanex.core.utils.SSLUtils;
import de.pridanex.core.utils.SimpleLineProtocols;
import de.pridanex.core.utils.Utils;
import de.pridanex.core.utils.cleanup.CleanupContext;
import de.pridanex.core.utils.cronjobs.DailyCleanupCronJob;
import de.pridanex.core.utils.cronjobs.MonthlyReboot;
import de.pridanex.core.utils.cronjobs.TestDiskSpaceCronJob;
import de.pridanex.core.utils.cronjobs.WeeklyCleanupCronJob;
import de.pridanex.services.Customer;
import de.pridanex.services.CustomerService;
import de.pridanex.services.customer.types.ObjectFactory;
import de.pridanex.shared.UserContext;
import de.pridanex.shared.security.User;
import de.pridanex.shared.security.UserRole;
import de.renvofen.commons.FileDigest;
import de.renvofen.commons.FileUtils;
import de.renvofen.commons.FileUtilsException;
import de.renvofen.commons.config.Config;
import de.renvofen.commons.config.impl.CombinedReadOnlyConfig;
import de.renvofen.jgeneric.JGenericEndpointFactory;
import de.renvofen.jgeneric.JGenericRequestContext;
import de.renvofen.jgeneric.JGenericServer;
import de.renvofen.jgeneric.RemoteException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.globals.Version;
import de.lanvotix.globals.VersionFormatException;
import de.lanvotix.globals.mail.NotificationType;
import de.lanvotix.globals.mail.SpecialRecipient;
import de.lanvotix.jgeneric.api.JGenericBootstrap;
import de.lanvotix.jgeneric.api.pridanex.HelloWorldService;
import de.bravania.shared.communication.generic.client.core.ClientCoreServiceConstants;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.config.ServerConfigurationParameter;
import de.bravania.shared.license.LicenseV2;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.jar.Manifest;

import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerContext extends ServerConstants implements ConfigurationListener, LifecycleEngine {

    private static final Logger                                LOG                                      = LoggerFactory.getLogger(ServerContext.class);

    /**
     * File names in the base directory used by checkServerStarterUpgrade: the pending update, the
     * installed launcher it replaces, and the helper program started to swap the two.
     */
    private static final String                                DMSSERVERSTARTER_UPDATEFILENAME          = "PridaNexStarter.exe.update";
    private static final String                                DMSSERVERSTARTER_FILENAME                = "PridaNexStarter.exe";
    private static final String                                SERVICE_UPGRADER_FILENAME                = "ServiceUpgrader.exe";

    /**
     * Holds the one context handed out by getSingleInstance; it is created on the first call and
     * never replaced afterwards.
     */
    private static ServerContext                               instance                                 = null;

    /**
     * Prefix for the files written by the saveOnErrorToFile and saveDebugdataToFile methods:
     * fourteen digits from year down to second, a dot and three millisecond digits, so the names
     * sort by creation time. The one formatter is shared by all callers.
     */
    private static SimpleDateFormat                            exportSaveDateFormat                     = new SimpleDateFormat("yyyyMMddHHmmss.SSS");

    /**
     * Holt die Instanz des ServerContexts
     */
    public static ServerContext getSingleInstance() {
        // Creates the context on first use; the private constructor then registers it as the first
        // configuration listener.
        if (instance == null) {
            instance = new ServerContext();
        }
        return instance;
    }

    /**
     * Routes generic messages by module name to their receivers. start registers the file
     * transfer, file server and utility services on it and hands it to the socket engine as the
     * JSONGENERIC line protocol handler.
     */
    private GenericServerMessageReceiverContext genericMessageReceiverContext = new GenericServerMessageReceiverContext(this);

    /**
     * Resolved in init from the PRIDANEX_REPO and PRIDANEX_BASE environment variables; tmpDir is
     * the tmp folder inside the repository. All three stay null until start has run init.
     */
    private File                                 repositoryDir;
    private File                                 tmpDir;
    private File                                 baseDir;
    /**
     * Created in start right after the configuration is loaded. Most methods here read or write
     * persisted values through it, so they need boot to have reached that point.
     */
    private ServerProperties                  serverProperties;
    /**
     * Backed by configuration.prop in the repository, with defaults from
     * ServerConfigurationParameter; its contents change only through setConfig.
     */
    private Configuration                      serverConfig;

    /**
     * Registered with the JVM in init and switched off at the start of _shutdown, so the hook does
     * not run the shutdown sequence a second time.
     */
    private ShutdownHook                         shutdownHook;
    /**
     * Each engine is created in start and stays null until boot reaches its construction, so the
     * getters below can return null before or during boot.
     */
    private CronEngine                                cronEngine;
    private HTTPServerEngine                     httpServerEngine;
    private ClientEngine                         clientEngine;
    private DatabaseEngine                             databaseEngine;
    private LicenseEngine                              licenseEngine;
    private MailEngine                                 mailEngine;
    private SocketEngine                               socketEngine;
    private AuthenticationEngine          authenticationEngine;
    private ServerSpoolerEngine             spoolerEngine;
    private ServiceEngine                             serviceEngine;
    private SMSEngine                                  smsEngine;
    private MessageEngine                         messageEngine;
    private ScriptEngine                          scriptEngine;
    private LoggerEngineImpl loggerEngine;
    private ServerStatusEngine                    statusEngine;
    private CentralServerEngine	centralServerEngine;

    private CleanupContext                             cleanupContext;
    private FileTransferService            		   fileTransferService;
    private UDPServerEngine							udpServerEngine;
    private UpdateEngine                      updateEngine;

    /**
     * Exit code of a plain stop. It is 99 until boot finishes and 0 after a successful boot. A
     * failed boot sets 10 or 11 at the repository lock, 12 at the configuration, 15 at the
     * manifests or 40 at engine init. A reboot always exits with 100 instead.
     */
    private int                                  exitcode                                 = 99;
    /**
     * Listeners that setConfig asks, in registration order; this context is the first entry
     * because the constructor adds itself.
     */
    private List<ConfigurationListener>          configListeners                          = new ArrayList<ConfigurationListener>();
    private File                                 lockFile;

    /**
     * Hält alle erzeugten {@link ServerEngine}
     */
    private List<ServerEngine>                   listOfEngines                            = new ArrayList<ServerEngine>();

    /**
     * Threads that _shutdown joins, without a timeout, after all engines have stopped and before
     * the process exits; a thread added here that never ends keeps the process alive.
     */
    private Set<Thread>                          joinPool                                 = new HashSet<Thread>();
    /**
     * Chosen in start from the contents of the dms.path folder; also feeds the host ID and the
     * system information.
     */
    private DMSEngine                            dmsEngine;

    /**
     * Set once, under this object's monitor, by the first _shutdown call; every later call returns
     * at once.
     */
    private boolean                              shutdownInProgress                       = false;
    private SystemInformation                    systemInformation;
    private JSingleInstance                      singleInstance;
    /**
     * Launcher that started the process, read from the SERVERSTARTER variable; it stays UNKNOWN
     * when the variable is absent or not recognised. The version stays 0.0.0 when
     * SERVERSTARTER_VERSION is missing or cannot be parsed.
     */
    private ServerStarter                        serverStarter                            = ServerStarter.UNKNOWN;
    private Version                              serverStarterVersion                     = Version.parseString("0.0.0");

    /**
     * Taken from SERVERSTARTER_PASS in start; null when that variable is not set.
     */
    private String                               serverStarterPassword                    = null;

    /**
     * Web service stub, customer port and object factory, each built on first use and then cached
     * for the life of the process.
     */
    private Customer                                service                                 = null;
    private CustomerService              customerService                         = null;
    private ObjectFactory                                customerServiceObjectFactory             = null;

    /**
     * Boot state. starting refuses a second start call. started is set only at the very end of a
     * successful boot. interruptBoot is set by shutdown or reboot before that point and makes
     * start return after the current engine.
     */
    private boolean                              starting                                 = false;
    private boolean                              started                                  = false;
    private boolean                              interruptBoot                            = false;

    /**
     * Execution flag and shutdown reason left by the previous run. start reads them before
     * overwriting the stored values; until then they are -1 and null.
     */
    private int                                  lastExecutionFlag                        = -1;
    private String                               lastShutdownReason                       = null;

    /**
     * Works out the host ID on first request and caches it; see the HostID class at the end.
     */
    private HostID                               hostId                                   = new HostID();

    /**
     * Ports collected through addListenerPort; duplicates collapse in the set.
     */
    private Set<Integer>						 listeningPorts							  = new HashSet<>();
    
    /**
     * Filled on the first call of getDatabaseConfig and reused afterwards.
     */
    private Config databaseConfig;
    
    static { JGenericBootstrap.initialize(); } // Konverter registrieren, bevor der erste Endpunkt entsteht
    /**
     * Built when the context is constructed. The static initializer above runs first, so bootstrap
     * is done before the factory is used. start registers the hello-world provider on it.
     */
    private final JGenericServer jGenericServer = JGenericEndpointFactory.createServer();

    /**
     * Receives the shutdown-init, shutdown and start-finished callbacks in registration order;
     * addLifecycleEngineListener keeps the same object from being added twice.
     */
    private List<LifecycleEngineListener>		lifecycleEngineListeners = new LinkedList<>();
    
    /**
     * Creates the generated web service client once; getCustomerService picks its port from it.
     */
    private Customer getService() {
        if (service == null) {
            service = new Customer();
        }
        return service;
    }

    /**
     * Picks the port for the current endpoint type on the first call and caches it, so a later
     * change of service.endpoint has no effect until restart. The port is passed to the central
     * server engine for SOAP setup, which needs start to have created that engine first.
     */
    public CustomerService getCustomerService() {
        if (customerService == null) {
            switch (getServiceEndpointType()) {
                case DEV:
                    customerService = getService().getCentralServerCustomerDev();
                    break;
                case QA:
                    customerService = getService().getCentralServerCustomerQA();
                    break;
                case LIVE:
                    customerService = getService().getCentralServerCustomer();
                    break;
                default:
                    throw new RuntimeException("Unbekannter Endpoint " + getServiceEndpointType());
            }
            this.centralServerEngine.configureSOAPClient(customerService);
        }
        return customerService;
    }

    /**
     * Maps the service.endpoint property to an endpoint type. Any value other than exactly QA or
     * DEV gives LIVE; for example "qa" in lower case also gives LIVE, because the match is
     * case-sensitive.
     */
    public ServiceEndpointType getServiceEndpointType() {
	    String endpoint = serverProperties.getProperty("service.endpoint");
        switch (endpoint) {
        case "LIVE":
		    return ServiceEndpointType.LIVE;
	    case "QA":
		    return ServiceEndpointType.QA;
	    case "DEV":
		    return ServiceEndpointType.DEV;
	    default:
	    	return ServiceEndpointType.LIVE;
        }
    }

    /**
     * Runs twice per setConfig call: first with isTest true to grade the entries, then with isTest
     * false to apply them. The upgrade.version check runs in both passes, so an outside change to
     * that value is graded as an error and setConfig skips the apply pass.
     */
    @Override
    public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {

        ConfigurationChangeEntry changeEntry = event.getConfigurationChangeEntry("upgrade.version");
        // Compares the old and new values as Integer objects with equals, so equal numbers pass
        // even when the boxed objects differ.
        if (changeEntry.getOldValue().getInteger().equals(changeEntry.getNewValue().getInteger())) {
            changeEntry.setTestResult(ConfigurationChangeEntry.Result.Ok);
        } else {
            changeEntry.setTestResult(ConfigurationChangeEntry.Result.Error, "An upgrade.version dürfen von außen keine Änderungen vorgenommen werden");
        }

        if (isTest) {

            // Proxy values are read only once during boot. A changed switch, host or port is
            // therefore graded RestartRequired instead of being applied live; unchanged ones are
            // graded Ok.
            changeEntry = event.getConfigurationChangeEntry("http.proxy");
            if (changeEntry.hasChanged()) {
                // Änderungen an den Proxyeinstellungen erfordern einen Neustart
                changeEntry.setTestResult(ConfigurationChangeEntry.Result.RestartRequired);
            } else {
                changeEntry.setTestResult(ConfigurationChangeEntry.Result.Ok);
            }

            changeEntry = event.getConfigurationChangeEntry("http.proxy.host");
            if (changeEntry.hasChanged()) {
                // Änderungen an den Proxyeinstellungen erfordern einen Neustart
                changeEntry.setTestResult(ConfigurationChangeEntry.Result.RestartRequired);
            } else {
                changeEntry.setTestResult(ConfigurationChangeEntry.Result.Ok);
            }

            changeEntry = event.getConfigurationChangeEntry("http.proxy.port");
            if (changeEntry.hasChanged()) {
                // Änderungen an den Proxyeinstellungen erfordern einen Neustart
                changeEntry.setTestResult(ConfigurationChangeEntry.Result.RestartRequired);
            } else {
                changeEntry.setTestResult(ConfigurationChangeEntry.Result.Ok);
            }

            // Alle nicht getesteten Parameter auf Ok setzen. Sie sollten gleich übernommen werden.
            event.setOkTestResults("debugging.core", "debugging.global", "logger.trace.clientcomm");
            
        } else {
            // Server-Konfiguration intern benötigte Paramter übernehmen
            if (event.getConfigurationChangeEntry("debugging.core").hasChanged() || event.getConfigurationChangeEntry("debugging.global").hasChanged()) {
                // Wir tragen das Datum der letzten Änderung an den Debugging-Parametern ein
                serverProperties.setDate("log-or-debug.last.change", new Date());
            }

            // Copies the trace flag into the client.comm.tracelog system property, the same
            // property start sets from the configuration, so the change takes effect without a
            // restart.
            changeEntry = event.getConfigurationChangeEntry("logger.trace.clientcomm");
            if (changeEntry.hasChanged()) {
                System.setProperty("client.comm.tracelog", changeEntry.getNewValue().getBoolean().toString());
            }

        }
    }

    /**
     * Private, so getSingleInstance is the only way to get a context. Registering itself here
     * makes it the first listener that setConfig asks.
     */
    private ServerContext() {
        addConfigListener(this);
    }

    /**
     * Skips a listener that is already in the list by identity (==), so adding the same object
     * twice keeps one entry; removal uses List.remove and so equals.
     */
    public void addLifecycleEngineListener(LifecycleEngineListener listener) {
        boolean isAlreadyRegistered = false;
        for (LifecycleEngineListener l : this.lifecycleEngineListeners) {
            if (l == listener) {
                isAlreadyRegistered = true;
                break;
            }
        }
        if (!isAlreadyRegistered) {
            this.lifecycleEngineListeners.add(listener);
        }
    }

    public void removeLifecycleEngineListener(LifecycleEngineListener listener) {
        this.lifecycleEngineListeners.remove(listener);
    }

    public GenericServerMessageEngine getGenericMessageReceiverContext() {
        return genericMessageReceiverContext;
    }

    public JGenericServer getjGenericServer() {
        return jGenericServer;
    }

    /**
     * Creates the customer-service object factory on first use and returns that same factory
     * afterwards.
     */
    public ObjectFactory getCustomerServiceObjectFactory() {
        if (customerServiceObjectFactory == null) {
            customerServiceObjectFactory = new ObjectFactory();
        }
        return customerServiceObjectFactory;
    }

    /**
     * Startet einen Shutdown in einem {@link ServerThread}
     * 
     * @param reason
     * @throws SecurityException
     */
    public synchronized void shutdown(final String reason) throws de.pridanex.core.statics.SecurityException {
    	// Outside an ECLIPSE launch only an admin may stop the server; EnsureUserRole throws
    	// before any state changes.
    	if (this.getServerStarter() != ServerStarter.ECLIPSE) {
    		UserContext.EnsureUserRole(UserRole.Admin);
    	}
        // A stop during boot sets interruptBoot, so start leaves its engine loops after the engine
        // it is currently handling.
        if (!started) {
            interruptBoot = true;
        }
        // The sequence runs in its own thread so the caller returns at once; flag 1 records a
        // plain stop in the persisted execution flag.
        ServerThread t = new ServerThread("Shutdown") {
            @Override
            public void run() {
                _shutdown(false, 1, reason, false);
            }
        };
        t.start();
    }

    /**
     * Startet den Neustart des DMSServers in einem {@link ServerThread}
     * 
     * @param reason
     * @throws SecurityException
     */
    public synchronized void reboot(final String reason) throws de.pridanex.core.statics.SecurityException {
        // Passes -1, which _shutdown treats as no forced flag, so a reboot records 2.
        reboot(-1, reason);
    }

    /**
     * Funktion erlaubt es einen Reboot abzusetzen und dabei optional das
     * Execution-Flag vorab zu setzen, um einen 'Neustart' z.B. zur Durchführung
     * eines Upgrades durchzuführen
     * 
     * @param executionFlag Optionales Execution-Flag das stattdessen gesetzt
     *                      werden soll. Ungültigen Wert mit -1 übergeben um ihn zu
     *                      übergehen.
     * @param reason        Beschreibung des Grundes für den Reboot
     * @throws SecurityException
     */
    public synchronized void reboot(int executionFlag, final String reason) throws de.pridanex.core.statics.SecurityException {
    	// Unlike shutdown, the admin check here applies to every launcher, ECLIPSE included.
    	UserContext.EnsureUserRole(UserRole.Admin);        
        if (!started) {
            interruptBoot = true;
            // If the previous run ended with flag 3 and boot is still in progress, that flag is
            // kept. For example, a call with -1 while lastExecutionFlag is 3 records 3 instead of
            // 2.
            if(lastExecutionFlag == 3) {
                executionFlag = 3;
            }
        }
        // Copied into a final local because the anonymous thread class can capture only
        // effectively final values.
        final int effectiveFinalExecutionFlag = executionFlag;
        ServerThread t = new ServerThread("Shutdown") {
            @Override
			public void run() {
                _shutdown(true, effectiveFinalExecutionFlag, reason, false);
            }
        };
        t.start();
    }

    /**
     * Ruft asynchron einen Reboot auf ohne die UserPrüfungen des normalen
     * {@link #reboot(int, String)} auszuführen.
     * 
     * @param reason
     * @throws SecurityException
     */
    private void _reboot_async(String reason) throws de.pridanex.core.statics.SecurityException {
        // Used by start when StaticUpgrader asks for a restart. Unlike reboot it neither checks
        // roles nor sets interruptBoot, and it records flag 2.
        ServerThread t = new ServerThread("Shutdown") {
            @Override
			public void run() {
                _shutdown(true, -1, reason, false);
            }
        };
        t.start();
    }

    /**
     * Die interne Implementierung des Herunterfahrens des DMSServers
     * 
     * @param reboot
     * @param executionFlag
     *            Kann ein optionales Execution-Flag erzwingen, ungültige Werte
     *            werden ignoriert
     * @param reason
     *            Pass the reason why the server wants to reboot or shutdown
     */
    void _shutdown(boolean reboot, int executionFlag, String reason, boolean shutdownDueToFatal) {
        // Only the first caller goes on. The check and the set happen together under the monitor,
        // so two concurrent shutdown threads cannot both run the sequence.
        synchronized (this) {
            if (shutdownInProgress) {
                return;
            }

            shutdownInProgress = true;

        }

        // Switching the hook off first means the JVM exit at the end does not start this sequence
        // again from the hook thread.
        shutdownHook.setActive(false);

        // Safety net: if the sequence is still running after 4 × 60 × 60 × 1000 = 14,400,000 ms,
        // four hours, a warning is logged and a notification mailed. It is cancelled once the
        // engines and joined threads are done.
        TimerTask blockTimer = new TimerTask() {
            @Override
			public void run() {
                LOG.warn("Ein Shutdown wird nun schon seit mehr als 4 Stunden verzögert!");
                mailEngine.sendNotification(NotificationType.Warning, SpecialRecipient.VENDOR, "Shutdown", "Shutdown sehr lange verzögert", "Ein Shutdown-Prozess wird nun bereits seit mehr als 4 Stunden verzögert. Gibt es hier schwierigkeiten?");
            }
        };

        try {
            Utils.getGlobalTimer().schedule(blockTimer, 4 * 60 * 60 * 1000l);
        } catch (IllegalStateException e) {
            // If the global timer no longer accepts tasks, only the four-hour warning is lost; the
            // shutdown goes on.
            LOG.error("Konnte den 'blockTimer' nicht einfügen!", e);
        }


        // Listeners get the init callback before the shutdown lock is taken, and the shutdown
        // callback once it is held.
        for(LifecycleEngineListener lifecycleEngineListener: this.lifecycleEngineListeners) {
        	lifecycleEngineListener.lifecycleShutdownInit();
        }
        
        // Held while flags are written, clients are told and engines stop. It is released in
        // finally even when an engine throws, and before the join and exit steps.
        Lock lock = LockContext.getShutdownLock();
        try {
            lock.lock();
            LOG.info(MessageFormat.format("Server wird von {0} {1} heruntergefahren. Grund: {2}", UserContext.GetUser(), reboot ? "zum Neustart" : "zum Anhalten", (reason != null ? reason : "Keine Angabe")));

            for(LifecycleEngineListener lifecycleEngineListener : lifecycleEngineListeners) {
            	lifecycleEngineListener.lifecycleShutdown();
            }
            
            // Shutdown-Grund immer speichern
            if (serverProperties != null) {
                // The reason is written even when it is null; the next boot reads it into
                // lastShutdownReason and then deletes it.
                serverProperties.setString("server.shutdown-reason", reason);
            }

            // A fatal shutdown leaves the flag as boot set it, 9 after a finished boot, so the
            // next start reports an unexpected stop. Otherwise a positive forced flag wins; for
            // example 3 is stored as 3, while -1 becomes 2 for a reboot or 1 for a stop.
            if ((shutdownDueToFatal == false) && (serverProperties != null)) {
                if (executionFlag > 0) {
                    // Spezielles Ausführungsflag das zwingend verwendet werden soll
                    serverProperties.setInteger("server.execution-flag", executionFlag);
                } else {
                    serverProperties.setInteger("server.execution-flag", reboot ? 2 : 1);
                }
            }


            // Sende die Powerstate-Nachricht an alle Verbundenen Statuscleints
            if (statusEngine != null && statusEngine.isRunning()) {
                // Powerstate 2 for a reboot and 0 for a stop; start sends 1 once the server is
                // running.
                statusEngine.sendPowerstate(reboot ? 2 : 0);
            }

            // Every connected client gets an async prepareDisconnect message with the reboot flag,
            // whether the call comes from the JVM hook, and the reason. A failing client is logged
            // and skipped so the rest are still told.
            if (clientEngine != null && clientEngine.getClientSessions().size() > 0) {
                LOG.debug("Informiere alle angemeldeten Stationen über den Shutdown");
                for (ClientSession clientSession : clientEngine.getClientSessions()) {
                    try {
                        clientSession.sendGenericMessageAsyncWithoutReturn(GenericRequest.build("core", "prepareDisconnect", ClientCoreServiceConstants.Build.PrepareDisconnectParams(reboot, Thread.currentThread() == shutdownHook, reason)));
                    } catch (Exception e) {
                        LOG.warn("Clientbenachrichtigung für den bevorstehenden Shutdown schlug fehl: " + e.getLocalizedMessage());
                        LOG.debug(e.getLocalizedMessage(), e);
                    }
                }
            }

            // Den Clients etwas Zeit geben, um sich auf das Beenden des Servers vorzubereiten.
            try {
                // Gives clients five seconds to react before the engines stop; an interrupt only
                // cuts the wait short.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
            }

            // Alle Engines in umgekehrter Reihenfolge herunterfahren
            for (int i = listOfEngines.size() - 1; i >= 0; i--) {
                // Reverse of registration order: later engines, which were built after the ones
                // they may use, stop first, and the logger engine, added first, stops last.
                listOfEngines.get(i).shutdownEngine();
            }

        } finally {
            lock.unlock();
        }

        // Auf alle Threads warten, die sich dafür eingetragen haben
        for (Thread t : joinPool) {
            try {
                // Waits for each registered thread without a timeout; an interrupt skips only that
                // thread's wait.
                t.join();
            } catch (InterruptedException e) {
            }
        }

        LOG.info("Server wurde ordnungsgemäß heruntergefahren");

        // Alle Logs persistent speichern
        if (loggerEngine != null) {
            // Stores the logs after every engine has stopped, so the final shutdown messages are
            // included.
            loggerEngine.persistentlyStoreAllLogs();
        }

        blockTimer.cancel();

        // Das Programm wird beendet
        if (Thread.currentThread() == shutdownHook) {
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
            }
            // Inside a JVM shutdown hook System.exit would block, so the hook path waits ten
            // seconds and then calls Runtime.halt, which runs no other hooks. Any other thread
            // exits normally. The code is 100 for a reboot and otherwise exitcode, for example 0
            // after a finished boot or 99 if boot never finished.
            Runtime.getRuntime().halt(reboot ? 100 : exitcode);
        } else {
            System.exit(reboot ? 100 : exitcode);
        }
    }

    /**
     * Joined at the very end of _shutdown; adding the same thread twice keeps one entry.
     */
    public void addThreadToJoinPool(Thread t) {
        joinPool.add(t);
    }

    /**
     * Returns the proxy that start stored in the server properties: NO_PROXY unless http.proxy is
     * enabled.
     */
    public Proxy getProxyConfiguration() {
        return serverProperties.getProxy();
    }

    public LoggerEngine getLoggerEngine() {
        return loggerEngine;
    }

    /**
     * Kopiert eine Datei im Fehlerfall in eine ExportDatei
     * 
     * @param file
     * @param suffixName
     * @return
     */
    public File saveOnErrorToFile(File file, String suffixName) {
        // Name is the timestamp, an underscore and the suffix, placed in the work path. A failed
        // copy is only logged, so the returned file may not exist.
        String outFilename = exportSaveDateFormat.format(new Date()) + "_" + suffixName;
        File outFile = new File(serverProperties.getWorkPath(), outFilename);
        try {
            FileUtils.copy(file, outFile);
        } catch (IOException e) {
            LoggerUtils.error(LOG, "Datei ''{0}'' konnte nicht in das Ausgabeverzeichnis kopiert werden: {1}", file.getAbsolutePath(), e.getLocalizedMessage());
        }
        return outFile;
    }

    /**
     * Schreibt den Inhalt im Fehlerfall in eine Datei im Arbeitsverzeichnis
     * 
     * @param content
     * @param suffixName
     * @return
     */
    public File saveOnErrorToFile(String content, String suffixName) {
        // Same naming with an _error_ marker between timestamp and suffix. The content is written
        // as UTF-8, and a write failure is logged rather than thrown, so callers get the path
        // either way.
        String outFilename = exportSaveDateFormat.format(new Date()) + "_error_" + suffixName;
        File outFile = new File(serverProperties.getWorkPath(), outFilename);
        try {
            Utils.writeStringToFile(outFile, content, "UTF8");
        } catch (IOException e) {
            LoggerUtils.error(LOG, "Daten konnten nicht in die Ausgabedatei ''{0}'' geschrieben werden: {1}", outFile.getAbsolutePath(), e.getLocalizedMessage());
        }
        return outFile;
    }

    /**
     * Schreibt Debugdaten in eine Datei im Arbeitsverzeichnis
     * 
     * @param content
     * @param suffixName
     * @return
     */
    public File saveDebugdataToFile(String content, String suffixName) {
        // Like the error variant, but marked _debug_ so debug dumps are easy to tell apart in the
        // work path.
        String outFilename = exportSaveDateFormat.format(new Date()) + "_debug_" + suffixName;
        File outFile = new File(serverProperties.getWorkPath(), outFilename);
        try {
            Utils.writeStringToFile(outFile, content, "UTF8");
        } catch (IOException e) {
            LoggerUtils.error(LOG, "Daten konnten nicht in die Ausgabedatei ''{0}'' geschrieben werden: {1}", outFile.getAbsolutePath(), e.getLocalizedMessage());
        }
        return outFile;
    }

    /**
     * Prüft und initialisiert den Startvorgang
     * 
     * @throws EngineException
     */
    private void init() throws EngineException {

        // Installed first, before any of the environment checks below can fail.
        ExceptionHandler.install();
        String baseEnv = System.getenv("PRIDANEX_BASE");
        String repoEnv = System.getenv("PRIDANEX_REPO");

        // Each of the two directories must be set, non-empty, an existing readable directory, and
        // writable, in that order. The repository is checked before the base directory, and every
        // failure aborts boot with code 255 on the EngineException.
        if (repoEnv == null || repoEnv.equals("")) {
            throw new EngineException(255, "Umgebungsvariable PRIDANEX_REPO nicht gesetzt. Start wird abgebrochen.");
        }

        File repoPath = new File(repoEnv);
        if (!repoPath.isDirectory() || !repoPath.canRead()) {
            throw new EngineException(255, "Bei der Umgebungsvariable PRIDANEX_REPO handelt es sich nicht um ein gültiges Verzeichnis. Start wird abgebrochen.");
        }
        if (!repoPath.canWrite()) {
            throw new EngineException(255, MessageFormat.format("Verzeichnis {0} nicht beschreibbar. Start wird abgebrochen.", repoPath.getAbsolutePath()));
        }

        if (baseEnv == null || baseEnv.equals("")) {
            throw new EngineException(255, "Umgebungsvariable PRIDANEX_BASE nicht gesetzt. Start wird abgebrochen");
        }

        File basePath = new File(baseEnv);
        if (!basePath.isDirectory() || !basePath.canRead()) {
            throw new EngineException(255, "Bei der Umgebungsvariable PRIDANEX_BASE handelt es sich nicht um ein gültiges Verzeichnis. Start wird abgebrochen");
        }
        if (!basePath.canWrite()) {
            throw new EngineException(255, MessageFormat.format("Verzeichnis {0} nicht beschreibbar. Start wird abgebrochen", basePath.getAbsolutePath()));
        }

        baseDir = basePath;
        repositoryDir = repoPath;
        // Creates the tmp folder under the repository if it is missing; a failure here also aborts
        // with 255.
        tmpDir = new File(repositoryDir, "tmp");
        try {
            FileUtils.checkOrCreateDir(tmpDir);
        } catch (FileUtilsException e) {
            LOG.error("Fehler beim prüfen oder Erstellen des TMP-Pfads", e);
            throw new EngineException(255, MessageFormat.format("Verzeichnis {0} fehlerhaft", tmpDir.getAbsolutePath()), e);
        }

        // Boot work from here on runs as the system user.
        UserContext.SetUser(User.SYSTEM);

        // Wir installieren den Shutdown-Hook
        shutdownHook = new ShutdownHook("PridaNex Shutdown Hook");
        // The hook acts only while it is active, which _shutdown clears before doing anything
        // else.
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    /**
     * Lesen des Execution-Flags des letzten Durchlaufs, da es beim Start überschrieben wird
     */
    public int getLastExecutionFlag() {
        return lastExecutionFlag;
    }

    
    /**
     * Seit wann läuft der PridaNex schon?
     */
    public LocalDateTime getUpSince() {
        // Reads the startup property, which start sets to the current time in milliseconds once
        // the engines are running.
        return DateUtils.asLocalDateTime(serverProperties.getLong("startup"));
    }
    
    /** Hole den letzten Shutdown-Reason aus den ServerProperties */
    public String getLastShutdownReason() {
        return lastShutdownReason;
    }


    /**
     * Erzeugt oder liest eine Host-ID des Servers. Diese ist eine persistente und eindeutige ID des Servers.
     * Die ID wird beim ersten Aufruf erzeugt und mit der in den ServerProperties gespeicherten ID abgeglichen. Ergibt die Prüfung eine neue ID so wird diese ebenfalls gespeichert.
     * Im Entwicklungssystem wird bevorzugt die HostID aus der Lizenz verwendet.
     * 
     * @return Host-ID des Servers
     * @throws IOException
     */
    public String getHostId() throws IOException {
        // In a development environment a host ID in the license takes precedence. Otherwise, and
        // always in production, the ID comes from the cached HostID helper, which needs the
        // license and DMS engines that start creates.
        if (Environment.IS_DEVELOPMENT_ENVIRONMENT) {
            LicenseV2 license = licenseEngine.getLicense();
            if (license.getHostId() != null) {
                return license.getHostId();
            } else {
                LOG.warn("Erzeugung einer HostID für das Enwicklungssystem da in der Lizenz keine HostID angegeben wurde");
                return hostId.getHostId(); 
            }
        } else {
            return hostId.getHostId();
        }
    }

    /**
     * Startet die Registrierten engines
     * 
     * @throws EngineException
     */
    void start() throws EngineException {

        // A second call is refused even after a failed first one, because starting is never reset.
        if (starting) {
            // Wenn der Server bereits gestartet wird, hat der Aufruf hier nichts zu suchen
            throw new EngineException("Server bereits gestartet");
        }

        starting = true;

        // Held for the whole boot and released in finally, including on the early returns below,
        // so it is not left locked when boot stops early.
        Lock lock = LockContext.getSharedLock();

        try {
            lock.lock();

        	// Umgebung und Verzeichnisse prüfen
        	init();

        	/*
        	 * Speichere welcher ServerStarter genutzt wird
        	 */
                String serverStarterName = System.getenv("SERVERSTARTER");
                String serverStarterVersionString = System.getenv("SERVERSTARTER_VERSION");
                serverStarterPassword = System.getenv("SERVERSTARTER_PASS");

                // A name that matches none of the cases maps to UNKNOWN; a missing variable leaves
                // the UNKNOWN default.
                if (serverStarterName != null) {
                    switch (serverStarterName.toString()) {
                        case "PridaNexStarter.NET":
                            this.serverStarter = ServerStarter.SERVERSTARTER_NET;
                            break;
                        case "PridaNexStarter.J":
                            this.serverStarter = ServerStarter.SERVERSTARTER_J;
                            break;
                        case "Eclipse":
                            this.serverStarter = ServerStarter.ECLIPSE;
                            break;
                        default:
                            this.serverStarter = ServerStarter.UNKNOWN;
                            break;
                    }
                }

                if (serverStarterVersionString != null) {
                    // Eine ungültige Version in 'SERVERSTARTER_VERSION' wird lediglich protokolliert.
                    try {
                        this.serverStarterVersion = Version.parseString(serverStarterVersionString);
                    } catch (VersionFormatException e) {
                        LOG.warn("Konnte die Version des ServerStartes nicht ermitteln");
                    } 
                }
            
            
            /*
             * prüfe, ob wir das Repository nicht eventuell schon bedienen
             */
            lockFile = new File(this.repositoryDir, ".lock");
            try {
                // The .lock file in the repository marks it as in use. A second server on the same
                // repository exits with code 11, and an I/O error during the check gives code 10.
                JSingleInstance instance = new JSingleInstance(lockFile.getAbsolutePath());
                if (instance.isAlreadyRunning()) {
                    exitcode = 11;
                    throw new EngineException(MessageFormat.format("Repository ''{0}'' ist bereits unter verwendung. Start wird abgebrochen", repositoryDir.getAbsoluteFile()));
                }
            } catch (IOException e) {
                exitcode = 10;
                throw new EngineException(MessageFormat.format("Repository ''{0}'' ist bereits unter verwendung. Start wird abgebrochen: {1}", repositoryDir.getAbsoluteFile(), e.getLocalizedMessage()));
            }

            /*
             * Initialze the configuration
             */
            try {
                // A failure to read configuration.prop aborts with exit code 12.
                File configurationPropFile = new File(this.repositoryDir, "configuration.prop");
                PersistenceConfiguration persistenceConfiguration = new PersistenceConfiguration(configurationPropFile);
                this.serverConfig = new Configuration(persistenceConfiguration, ServerConfigurationParameter.class);
            } catch (IOException e) {
                exitcode = 12;
                throw new EngineException(e);
            }

            // Initialisieren des Properties-Objekts
            serverProperties = new ServerProperties(this);
            


            /*
             * Ermögliche Konfiguration des Loggers anhand der
             * Server-Konfigurationsdatei
             */
            this.loggerEngine = new LoggerEngineImpl(this);
            // Registered first, so the logger engine initialises first and, through the reverse
            // loop in _shutdown, stops last.
            addNewEngine(loggerEngine);

            /*
             * Hier prüfen wir, ob durch ein Update Änderungen an der
             * Konfiguration durchgeführt werden müssen.
             */
            try {
                // When StaticUpgrader reports a change that needs a restart, boot ends here and a
                // reboot is triggered. At that point only the logger engine is in the list, and it
                // has not been initialised.
                if (StaticUpgrader.DoUpgrades(this, serverProperties, serverConfig)) {
                    // Der Upgrader hat durchgeführt und benötigt einen Neustart
                    _reboot_async("StaticUpgrader benötigt Neustart");
                    return;
                }
            } catch (ConfigurationChangeException e) {
                e.printStackTrace();
                throw new EngineException("Fehler während dem Upgrade der Konfiguration", e);
            }

            // Das ExecutionFlag des letzten Durchlaufs merken
            this.lastExecutionFlag = serverProperties.getInteger("server.execution-flag");
            this.lastShutdownReason = serverProperties.getString("server.shutdown-reason");
            serverProperties.setInteger("server.execution-flag", 8);
            serverProperties.delete("server.shutdown-reason");

            // Ein Update des PridaNexStarters beendet den Start
            if (checkServerStarterUpgrade()) {
                // A launcher upgrade has already requested a shutdown, so boot ends here.
                return;
            }

            // Initialisiere die CleanupEngine bereits hier um von jeder Engine
            // jederzeit darauf zugreifen zu können.
            this.cleanupContext = new CleanupContext(this);

            if (Environment.IS_TEST_ENVIRONMENT) {
                LOG.warn("[TEST] Die Umgebung wurde als Testumgebung erkannt");
            }


            if (Environment.IS_DEVELOPMENT_ENVIRONMENT) {
                LOG.warn("[DEVELOPMENT] Die Umgebung wurde als DEVELOPMENT erkannt");
                // Development builds report -1 for both build numbers. Otherwise they come from
                // the Build-Number attribute in the manifests of the jars containing this class
                // and VERSION; any failure aborts with code 15.
                ServerConstants.BUILD = -1;
                ServerConstants.API_BUILD = -1;
            } else {
                // Wir holen uns die Versionsinformationen aus dem Manifest des server-core-Bundles.
                try {
                    Manifest coreManifest = Utils.getManifestFileOfJarContaining(ServerContext.class);
                    ServerConstants.BUILD = Integer.parseInt(coreManifest.getMainAttributes().getValue("Build-Number"));
                    VERSION.setBuild(BUILD);

                    // Die API-Version holen wir ebefalls aus dem API-Bundle
                    Manifest apiManifest = Utils.getManifestFileOfJarContaining(VERSION.class);
                    ServerConstants.API_BUILD = Integer.parseInt(apiManifest.getMainAttributes().getValue("Build-Number"));
                } catch (Exception e) {
                    exitcode = 15;
                    throw new EngineException(MessageFormat.format("Probleme beim Einladen des Manifests: {0}", e.getLocalizedMessage()), e);
                }
            }

            // Start time for the boot duration logged at the end.
            LocalDateTime start = LocalDateTime.now();

            LoggerUtils.info(LOG, "PridaNex Startup. Version:{0}, API-BUILD:{1}", VERSION.toString(), API_BUILD);

            // Initialize the system information
            systemInformation = new SystemInformation();
            systemInformation.setServerCoreStartupTime(System.currentTimeMillis());
            systemInformation.setServerCoreVersion(VERSION);
            systemInformation.setServerCoreBuild(BUILD);
            systemInformation.setApiBuild(API_BUILD);

            // Fixed product and vendor details. The DMS version set here is replaced from the DMS
            // engine on every call of getSystemInformation.
            systemInformation.setDmsName("kfz3000");
            systemInformation.setDmsVendor("Example Software GmbH");
            systemInformation.setVendor("Example Software GmbH");
            systemInformation.setDmsVersion(ServerConstants.DMS_VERSION);
            systemInformation.setVendorMail("info@vendor.example");
            systemInformation.setVendorPhone("+49 30 000000-0");
            systemInformation.setVendorFax("+49 30 000000-90");
            systemInformation.setVendorWeb("http://www.vendor.example");

            if (serverConfig.getBoolean("debugging.core")) {
                LOG.info("Debugging ist aktiviert");
            }
            // Wir setzen die DebugLog-Option für die Logmeldungen der Nachrichten
            System.setProperty("client.comm.tracelog", serverConfig.getBoolean("logger.trace.clientcomm", false).toString());





            // SSL initialisieren
            SSLUtils.Init();

            // Proxy Konfiguration übernehmen
            Proxy proxy = Proxy.NO_PROXY;
            // With http.proxy enabled, an HTTP proxy is built from http.proxy.host and
            // http.proxy.port; otherwise no proxy is used. The choice is applied to the system
            // settings and the server properties once, which is why configChange asks for a
            // restart when these keys change.
            if (serverConfig.getBoolean("http.proxy")) {
                String host = serverConfig.getString("http.proxy.host");
                int port = serverConfig.getInteger("http.proxy.port");

                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
            }

            LOG.info("Verwende Proxy-Konfiguration: " + proxy);
            Utils.setSystemProxySettings(proxy);
            serverProperties.setProxy(proxy);

            /*
             * Initialise the DMS Repositories
             */
            initRepository();

            /**
             * Initialize the statusengine
             */
            statusEngine = new StatusEngineImpl(this);
            addNewEngine(statusEngine);

            /**
             * Erzeuge die DMSEngine auf Basis des Basepaths
             */
            String basePath = serverConfig.getString("dms.path");
            // A file named wrun32.exe in the dms.path folder, matched ignoring case, selects
            // ACUDMSEngine; any other folder content selects ISCobolDMSEngine.
            if (FileUtils.fileExistsIgnoreCase(basePath, "wrun32.exe")) {
                dmsEngine = new ACUDMSEngine(this);
            } else {
                dmsEngine = new ISCobolDMSEngine(this);
            }
            addNewEngine(dmsEngine);

            this.licenseEngine = new LicenseEngineImpl(this);
            addNewEngine(licenseEngine);

            // Initialise engines
            this.authenticationEngine = new DefaultAuthenticationEngine(this);
            addNewEngine(authenticationEngine);
            this.databaseEngine = new DefaultDatabaseEngine(this);

            addNewEngine(databaseEngine);

            // Create and initialize the MailEngine
            this.mailEngine = new DefaultMailEngine(this);
            addNewEngine(mailEngine);

            // Create and initialize the CronEngine
            cronEngine = new DefaultCronEngine();
            addNewEngine(cronEngine);

            // The cron engine must exist before the spooler, which receives it in its constructor
            // and keeps its files in the spooler folder of the spool path.
            this.spoolerEngine = new SpoolerEngineImpl(cronEngine, serverProperties.getSpoolPath().toPath().resolve("spooler"));
            addNewEngine(spoolerEngine);

            this.httpServerEngine = new DefaultHTTPServerEngine(this);
            addNewEngine(httpServerEngine);

            // Create and initialize the SocketEngine
            this.socketEngine = new DefaultSocketServerEngine(this);
            // The cast is needed because the field's declared type is SocketEngine rather than
            // ServerEngine.
            addNewEngine((ServerEngine) socketEngine);

            // Create and initialize the ClientEngine
            this.clientEngine = new ClientEngineImpl(this);
            addNewEngine(clientEngine);

            this.updateEngine = new DefaultUpdateEngine(this);
            addNewEngine(updateEngine);

            this.smsEngine = new SMSEngineImpl(this);
            addNewEngine(smsEngine);

            this.messageEngine = new MessageEngineImpl(this);
            addNewEngine(messageEngine);

            this.serviceEngine = new ServiceEngine(this);
            addNewEngine(serviceEngine);

            this.scriptEngine = new ScriptEngine(this);
            addNewEngine(scriptEngine);

            this.centralServerEngine = new DefaultCentralServerEngine(this);
            addNewEngine(centralServerEngine);

            this.udpServerEngine = new UDPServerEngine(this);
            addNewEngine(udpServerEngine);

            // Initialisieren der Engines
            for (ServerEngine engine : listOfEngines) {
                // Engines initialise in registration order. After each one the interrupt flag is
                // checked under the same monitor that shutdown and reboot hold, and boot returns
                // at once if it is set. An EngineException sets exit code 40, is logged as fatal
                // and ends boot.
                try {
                    engine.initEngine();
                    synchronized (this) {
                        if (interruptBoot) {
                            LOG.info("Ein Reboot/Shutdown während des Bootvorgangs unterbricht den Initialisierungszyklus der nachfolgenden Engines");
                            return;
                        }
                    }
                } catch (EngineException e) {
                    exitcode = 40;
                    LoggerUtils.fatal(LOG, e, "Fehler beim initialisieren der ServerEngine ''{0}''. Fehler: {1}", engine.getEngineName(), e.getLocalizedMessage());
                    throw e;
                }
            }

            // Im Debugmodus wird der Zugriff auf den DEBUG-Servlet freigeschalten
            if (serverProperties.isDebugging()) {
                // The debug servlet is mounted at /DEBUG only in debugging mode; a failure to add
                // it is ignored and boot continues.
                LOG.debug("Im Debugmodus wird ein DEBUG-Servlet angefügt. Es ist zu erreichen unter /DEBUG");
                try {
                    DebugServlet debugServlet = new DebugServlet();
                    httpServerEngine.addServlet(debugServlet, "/DEBUG");
                } catch (HTTPServerException e) {
                    // Fehler beim Anfügen des DEBUG-Servlets werden ignoriert
                }
            }

            // Starten der Engines
            for (ServerEngine engine : listOfEngines) {
                // Second phase: every engine starts in the same order, with the same interrupt
                // check. An EngineException thrown here leaves start with the exit code still at
                // 99.
                engine.startEngine();
                synchronized (this) {
                    if (interruptBoot) {
                        LOG.info("Ein Reboot/Shutdown während des Bootvorgangs unterbricht den Startzyklus der nachfolgenden Engines");
                        return;
                    }
                }
            }

            // SimpleLineProtokoll Paket
            SimpleLineProtocols simpleLineProtocols = new SimpleLineProtocols(this);
            simpleLineProtocols.registerServices();

            // Registriere den JSonGenericRequestProcessor mit dem Schlüssel
            // "JSONGENERIC"
            this.socketEngine.addSimpleLineProtocolHandler("JSONGENERIC", this.genericMessageReceiverContext);

			TestGenericMessageReceiver.installGenericService(this);

			CoreGenericService.installGenericService(this);
			
			PrintService.installGenericService(this);
			
            TSEService.installGenericService(this);
			
            BarcodeService.installGenericService(this);
            
            // The file transfer service is also kept in a field for getFileTransferService; the
            // file server and utility services are reachable only through the message receiver
            // context.
            this.fileTransferService = new FileTransferService(this);
            this.genericMessageReceiverContext.setGenericServerMessageReceiver(fileTransferService.getModuleName(), this.fileTransferService);

			Microservice fileServerService = new FileServerService(this);
			this.genericMessageReceiverContext.setGenericServerMessageReceiver(fileServerService.getModuleName(), fileServerService);

            Microservice utilsService = new UtilsService(this);
			this.genericMessageReceiverContext.setGenericServerMessageReceiver(utilsService.getModuleName(), utilsService);
            
            // Sample provider: it logs the message and, when the request context carries a
            // LoginSession under that key, the name of the calling user.
            jGenericServer.registerProvider(HelloWorldService.class, new HelloWorldService() {
				
				@Override
				public void hello(HelloIn in) throws RemoteException {
					LOG.debug("HelloWorldService wurde aufgerufen mit Nachricht: " + in.message());
					LoginSession loginSession = (LoginSession) JGenericRequestContext.getAttribute("de.pridanex.api.client.LoginSession");
					if(loginSession != null) {
						LOG.debug("Aufrufender User: " + loginSession.getUser().getName());
					}
				}
			});

            // Einen Regelmäßigen CleanJob hinzufügen.
            try {
                // Jeden Sonntag um 20 Uhr
                getCronEngine().addQuarzCronJob(WeeklyCleanupCronJob.class, "0 0 20 ? * SUN");

                // Jeden morgen um 5 Uhr
                getCronEngine().addQuarzCronJob(DailyCleanupCronJob.class, "0 0 5 * * ?");

            } catch (SchedulerException e) {
                // Quartz fields are seconds, minutes, hours, day of month, month and day of week,
                // so the weekly job fires on Sundays at 20:00 and the daily one at 05:00. A
                // scheduling error is logged and boot continues without the jobs.
                LOG.error("Fehler beim hinzufügen des CleanupCronJobs", e);
            }

            // Füge die StatusAppender hinzu
            statusEngine.addStatusAppender(new CoreAppender(this));
            // Status appenders are added after the engines run and before the delayed start phase.
            statusEngine.addStatusAppender(new DMSAppender(this));
            statusEngine.addStatusAppender(new NachtroutineAppender(this));
            statusEngine.addStatusAppender(new FileStatusAppender(this));
            statusEngine.addStatusAppender(new HostEnvironmentAppender(this));
            statusEngine.addStatusAppender(new DMSDatenListAppender(this));
            // Starten der verzögerten Engines
            for (ServerEngine engine : listOfEngines) {
                // Third phase, run once services, cron jobs and status appenders are in place,
                // with the same interrupt check as the two loops before it.
                engine.startEngineDelayed();
                synchronized (this) {
                    if (interruptBoot) {
                        LOG.info("Ein Reboot/Shutdown während des Bootvorgangs unterbricht den verzögreten Startzyklus der nachfolgenden Engines");
                        return;
                    }
                }
            }

            /*
             * Prüfe die Konfiguration der Firewall
             */
            if (Utils.isWindowsOS()) {
                // Windows only: the PridaNex rule is checked for the Java binary in use. A true
                // result means it was already correct, false that it was created or changed; an
                // I/O error is logged and boot goes on.
                try {
                    // Ermittle, ob eine Regel für den PridaNex besteht.
                    final String ruleName = "PridaNex";
                    final Path binaryPath = Utils.getPathToJavaExecuteable();

                    LOG.trace("Prüfen und ggf korrigieren der Firewalleinstellungen");
                    // Erstelle ggf. die Regel oder aktualisiere diese, wenn nötig
                    if (Utils.checkAndAdjustFirewall(ruleName, binaryPath)) {
                        LOG.debug("Die Firewalleinstellungen für den PridaNex sind korrekt");
                    } else {
                        LOG.info("Die Firewalleinstellungen für den PridaNex wurden erfolgreich korrigiert");
                    }
                } catch (IOException e) {
                    LOG.error("Prüfung der Firewall fehlgeschlagen", e);
                }
            }


            // Startup-Timestamp speichern und merken
            serverProperties.setLong("startup", System.currentTimeMillis());

            // Prüfe stündlich den freien Speicherplatz auf dem Server und plane den monatlichen Neustart
            try {
                // Disk space is checked at minute 0 of every hour, and the monthly job fires at
                // 06:00 on the second day of each month.
                cronEngine.addQuarzCronJob(TestDiskSpaceCronJob.class, "0 0 * * * ?");
                cronEngine.addQuarzCronJob(MonthlyReboot.class, "0 0 6 2 * ?");
            } catch (SchedulerException e) {
                LOG.error("Konnte den Cronjob für die Speicherprüfung nicht hinzufügen", e);
            }

            // Füge den Clientlistener zum schliessen der offenen Files bei einem Clientdisconnect hinzu.
            OpenFilesCleanupListener openFilesCleanupListener = new OpenFilesCleanupListener(clientEngine, dmsEngine);
            // Closes a client's open DMS files when it disconnects, so the listener needs both the
            // client and DMS engines.
            clientEngine.addClientConnectionListener(openFilesCleanupListener);


                // server.xml is copied to backup_server.xml on every completed boot, replacing the
                // previous backup; plugins.xml is copied only if it exists. Copy failures are
                // logged as warnings.
                File config = new File(serverProperties.getRepositoryPath(), "server.xml");
                try {
                    FileUtils.copy(config, new File(serverProperties.getRepositoryPath(), "backup_server.xml"));
                } catch (IOException e1) {
                    LOG.warn("Could not backup server configuration 'server.xml'. Reason: "+e1.getLocalizedMessage());
                }
                
                config = new File(serverProperties.getRepositoryPath(), "plugins.xml");
                if(config.exists()) {
                    File backupConfig = new File(serverProperties.getRepositoryPath(), "backup_plugins.xml");
                    try {
                        FileUtils.copy(config, backupConfig);
                    } catch (IOException e) {
                        LOG.warn("Could not backup plugins configuration 'plugins.xml'. Reason: "+e.getLocalizedMessage());
                    }
                }
                // Außerhalb der Entwicklungsumgebung werden die BareTail-Einstellungen hinterlegt.
                if (!Environment.IS_DEVELOPMENT_ENVIRONMENT) {
                    // Outside development a bundled settings file is copied from the classpath
                    // into the base directory on every boot.
                    File bareTailSettings = new File(baseDir, "BareTail_settings.udm");
                    Utils.copyResourceFile("/res/BareTail_settings.udm", bareTailSettings);
                }


            /*
             * Sendet die Powerstate-Nachricht an alle
             * Verbundenen Statuscleints
             */
            statusEngine.sendPowerstate(1);
            
            // Listeners learn that boot finished only after the running powerstate 1 has gone out.
            for(LifecycleEngineListener lifecycleEngineListener : this.lifecycleEngineListeners) {
            	lifecycleEngineListener.lifecycleStartFinished();
            }

            Duration timeToStart = Duration.between(start, LocalDateTime.now());

            // Short boots log whole seconds, for example 42s; 60 seconds or more use
            // Utils.formatDuration.
            if (timeToStart.getSeconds() < 60) {
                LoggerUtils.info(LOG, "PridaNex Startup finished in {0}s", timeToStart.getSeconds());
            } else {
                LoggerUtils.info(LOG, "PridaNex Startup finished in {0}", Utils.formatDuration(timeToStart));
            }

            // Flag 9 means the last run finished boot but no clean stop replaced the flag: either
            // it ended without _shutdown, or through a fatal shutdown, which keeps the flag.
            if (this.lastExecutionFlag == 9) {
                LOG.warn("Der Server wurde zuvor unerwartet herunter gefahren!");
            }

            synchronized (this) {
                // Set together under the monitor, so the synchronized shutdown and reboot never
                // see started without exit code 0 and flag 9.
                exitcode = 0;
                started = true;
                serverProperties.setInteger("server.execution-flag", 9);
            }
        } finally {
            lock.unlock();
        }


        // EventListener registrieren
        databaseEngine.addJPAEventListener(Auko.class, new JPAEventListener() {
            // Reached only when boot runs to the end, since the early returns above skip it. The
            // listener only logs create, update and delete events for Auko entities, casting the
            // objects it receives.
            @Override
            public void entityUpdated(Object newEntity, Object oldEntity) {
                Auko entity = (Auko) newEntity;
                LOG.debug(String.format("Auftrag %d in Firma %d wurde durch %s geändert", entity.getId().getAuftragsnummer(), entity.getId().getFirma(), entity.getLetzteAenderungDurch()));
            }

            @Override
            public void entityDeleted(Object oldEntity) {
                Auko entity = (Auko) oldEntity;
                LOG.debug(String.format("Auftrag %d in Firma %d wurde gelöscht", entity.getId().getAuftragsnummer(), entity.getId().getFirma()));
            }

            @Override
            public void entityCreated(Object newEntity) {
                Auko entity = (Auko) newEntity;
                LOG.debug(String.format("Auftrag %d in Firma %d wurde durch %s anglegt", entity.getId().getAuftragsnummer(), entity.getId().getFirma(), entity.getAnlageDurch()));
            }
        });
        
        // Same pattern for Adre entities, logging number, firm and the user fields of the entity.
        databaseEngine.addJPAEventListener(Adre.class, new JPAEventListener() {
            @Override
            public void entityUpdated(Object newEntity, Object oldEntity) {
                Adre entity = (Adre) newEntity;
                LOG.debug(String.format("Kunde %d in Firma %d wurde durch %s geändert", entity.getNummer(), entity.getFirma(), entity.getLetzteAenderungManuellDurch()));
            }

            @Override
            public void entityDeleted(Object oldEntity) {
                Adre entity = (Adre) oldEntity;
                LOG.debug(String.format("Kunde %d in Firma %d wurde gelöscht", entity.getNummer(), entity.getFirma()));
            }

            @Override
            public void entityCreated(Object newEntity) {
                Adre entity = (Adre) newEntity;
                LOG.debug(String.format("Kunde %d in Firma %d wurde durch %s anglegt", entity.getNummer(), entity.getFirma(), entity.getAnlageDurch()));
            }
        });
    }

    public boolean blockAsynchronousClients() {
        // True from a fixed cutoff date onward. isAfter is false on the cutoff day itself, so that
        // day already counts.
        LocalDate until = LocalDate.of(2022, 10, 1);
        return !until.isAfter(LocalDate.now());
    }

    private void addNewEngine(ServerEngine engine) {
        // The order of this list is the init and start order and, reversed, the shutdown order.
        listOfEngines.add(engine);
    }

    /**
     * Returns true only when a launcher update was handed to the upgrade program and a shutdown
     * was requested, which tells start to stop booting. Every other outcome, errors included,
     * returns false so boot continues.
     */
    private boolean checkServerStarterUpgrade() {
        // Nur im Fall des PridaNexStarter.NET wird dieses Update durchgeführt
        if (this.serverStarter != ServerStarter.SERVERSTARTER_NET) {
            // Kein Update
            return false;
        }

        try {
            File pridaNexStarterUpdateFile = new File(baseDir, DMSSERVERSTARTER_UPDATEFILENAME);
            File pridaNexStarterOriginal = new File(baseDir, DMSSERVERSTARTER_FILENAME);

            String rebootReason = "Update PridaNexStarter";

            // The previous run stopped for this very update. A remaining update file means the
            // swap did not happen, and either way this run does not try again.
            if (rebootReason.equals(lastShutdownReason)) {
                if (pridaNexStarterUpdateFile.exists()) {
                    LOG.error("Ein zuvor versuchtes Upgrade der %s scheint fehl geschlagen zu sein, denn die Datei %s existiert noch!".formatted(DMSSERVERSTARTER_FILENAME, DMSSERVERSTARTER_UPDATEFILENAME));
                    return false;
                } else {
                    LOG.info("Das Update des Windows-Dienstes wurde erfolgreich durchgeführt");
                    return false;
                }

            } else if (!pridaNexStarterUpdateFile.exists()) {
                // Es gibt keine neue Datei
                return false;
            }

            FileDigest digestUpdate = FileUtils.calculateFileDigest(pridaNexStarterUpdateFile);
            FileDigest digestOriginal = FileUtils.calculateFileDigest(pridaNexStarterOriginal);

            // Identical digests mean the update is already installed, so the update file is
            // deleted and nothing else happens.
            if (digestUpdate.equals(digestOriginal)) {
                LOG.trace("Update für %s ist identisch mit aktuell installierter Version und wird entfernt".formatted(DMSSERVERSTARTER_FILENAME));
                pridaNexStarterUpdateFile.delete();
                return false;
            }

            // An dieser Stelle gibt es definitiv ein Update
            LOG.info("Es liegt ein Update des Windows-Dienstes vor. Führe Update nun aus...");

            // Wenn das Basispath für den Dienst nicht mehr korrekt ist, müssen wir den Pfad vorab in der Registry aktualisieren
            String dmsBasePathString = this.serverConfig.getString("dms.path");

            // A missing dms.path ends in the IOException handler below, which logs the problem and
            // returns false.
            if (dmsBasePathString == null) {
                throw new IOException("Es wurde kein Basispfad zum DMS in der Konfiguration angegeben. Es kann kein Update des Windows-Dienstes erfolgen");
            }

            Path dmsBasePath = Paths.get(dmsBasePathString);
            // True when the registry entry had to be changed to the configured DMS path.
            if (Utils.checkOrUpdateBaseRegistryInformation(dmsBasePath)) {
                LOG.info("Der DMS-Pfad wurde vor der Aktualisierung des des Windows-Dienstes in der Registry angepasst");
                LOG.info("Der Pfad in der Registry lautet nun '" + dmsBasePath.toAbsolutePath().toString() + "'");
            }

            // Ausführen des Updateprogramms
            ProcessBuilder pb = new ProcessBuilder(baseDir.getAbsolutePath() + File.separatorChar + SERVICE_UPGRADER_FILENAME, "PridaNex", "false", pridaNexStarterOriginal.getAbsolutePath(), pridaNexStarterUpdateFile.getAbsolutePath());
            // Runs the upgrade program from the base directory with the service name, "false", the
            // installed file and the update file as arguments.
            Process p = pb.start();
            // waitFor returns true only if the process ended within ten seconds. That case is
            // treated as a failed launch, while a process still running after the wait counts as
            // started.
            boolean stopped = p.waitFor(10, TimeUnit.SECONDS);

            if (stopped) {
                throw new IOException("Start von ServiceUpgrader.exe wurde unerwartet abgebrochen");
            }

            // an dieser Stelle muss der Server nun neu gestartet werden um die Änderungen zu aktivieren
            LOG.info("Das Update wurde veranlasst. Ein Neustart ist nötig um die Änderungen zu aktivieren.");
            // Exit code 0 makes the stop requested next end the process with 0; its reason is the
            // string the next boot compares against.
            exitcode = 0;

            shutdown(rebootReason);

            return true;
        } catch (IOException e) {
            LOG.error("Das Update des PridaNexStarter-Dienstes konnte nicht durchgeführt werden", e);
            return false;
        } catch (RuntimeException e) {
            LOG.error("Das Update des PridaNexStarter-Dienstes schlug fehl", e);
            return false;
        } catch (InterruptedException e) {
            LOG.error("Das Update des PridaNexStarter-Dienstes schlug fehl", e);
            return false;
        }
        
    }

    /**
     * Each of the six folders from the server properties is created with its parents if it is
     * missing; an existing one must be a directory that can be read and written. The first failing
     * folder aborts boot. The local tmpDir comes from the server properties and shadows the field
     * set in init.
     */
    private void initRepository() throws EngineException {
        // Setup der Variablen um sie zu verwenden
        File servicesDir = serverProperties.getServicesPath();
        File workDir = serverProperties.getWorkPath();
        File serverWorkDir = serverProperties.getServerWorkPath();
        File spoolDir = serverProperties.getSpoolPath();
        File mailSpoolDir = serverProperties.getMailSpoolPath();
        File tmpDir = serverProperties.getTmpPath();

        File[] directorys = new File[] { servicesDir, workDir, serverWorkDir, spoolDir, mailSpoolDir, tmpDir };

        // Prüfen, ob alle Verzeichnisse existieren
        for (File dir : directorys) {
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    throw new EngineException(MessageFormat.format("Fehler beim erstellen des Verzeichnises {0}", dir.getAbsolutePath()));
                }
            } else {
                if (!dir.isDirectory()) {
                    throw new EngineException(MessageFormat.format("Datei {0} ist eine Datei und kein Verzeichnis", dir.getAbsolutePath()));
                }
                if (!dir.canRead() || !dir.canWrite()) {
                    throw new EngineException(MessageFormat.format("Verzeichnises {0} nicht les- oder schreibbar", dir.getAbsolutePath()));
                }
            }
        }
    }

    public CronEngine getCronEngine() {
        return cronEngine;
    }

    public LicenseEngine getLicenseEngine() {
        return licenseEngine;
    }

    public ScriptEngine getScriptEngine() {
        return scriptEngine;
    }

    public ServerStatusEngine getStatusEngine() {
        return statusEngine;
    }

    public MailEngine getMailEngine() {
        return mailEngine;
    }

    public FileTransferService getFileTransferService() {
    	return fileTransferService;
    }

    public ServerProperties getServerProperties() {
        return serverProperties;
    }

    @Deprecated
    public ServerProperties getServerSettings() {
    	return getServerProperties();
    }

    public CleanupContext getCleanupContext() {
        return cleanupContext;
    }

    public ServerSpoolerEngine getSpoolerEngine() {
        return spoolerEngine;
    }

    public SMSEngine getSmsEngine() {
        return smsEngine;
    }

    public CentralServerEngine getCentralServerEngine() {
	    return centralServerEngine;
    }

    public ServiceEngine getServiceEngine() {
        return serviceEngine;
    }

    /**
     * Only collects the port; adding the same port again changes nothing.
     */
    public void addListenerPort(int port) {
    	listeningPorts.add(port);
    }
    
    public File getRepositoryDir() {
        return repositoryDir;
    }
    
    public Path getRepositoryPath() {
        return repositoryDir.toPath();
    }

    /**
     * Built on every call; the folder does not have to exist.
     */
    public File getPluginsPath() {
        return new File(repositoryDir, "plugins");
    }

    public SystemInformation getSystemInformation() {
        // Once both exist, each call refreshes the DMS version from the DMS engine, so the
        // returned object shows the running DMS rather than the value set at boot.
        if (dmsEngine != null && systemInformation != null) {
            systemInformation.setDmsVersion(dmsEngine.getDmsVersion());
        }
        return systemInformation;
    }

    public File getBaseDir() {
        return baseDir;
    }

    public Path getBasePath() {
        return baseDir.toPath();
    }

    public File getTmpDir() {
        return tmpDir;
    }

    public Path getTmpPath() {
        return tmpDir.toPath();
    }

    public HTTPServerEngine getHttpServerEngine() {
        return httpServerEngine;
    }

    public SocketEngine getSocketEngine() {
        return socketEngine;
    }

    public AuthenticationEngine getAuthenticationEngine() {
        return authenticationEngine;
    }

    public DatabaseEngine getDatabaseEngine() {
        return databaseEngine;
    }

    public Configuration getServerConfig() {
		return serverConfig;
	}

    public Config getDatabaseConfig() {
        if(databaseConfig == null) {
            // Asks the database engine once with three null arguments and caches the result; start
            // must have created the database engine first.
            databaseConfig = databaseEngine.getDatabaseConfig(null, null, null);
        }
        return databaseConfig;
    }

    @Deprecated
    public Configuration getConfig() {
    	return getServerConfig();
    }

    @Deprecated
    public void saveConfig() throws IOException {
    	// do nothing
    }

    /**
     * Setzt die neue Konfiguration, sofern alle Listener die Änderungen akzeptieren.
     * 
     * @param newConfig
     * @throws IOException
     * @throws ConfigurationChangeException
     */
    public ConfigurationChangeResult setConfig(Properties newConfig) throws ConfigurationChangeException, IOException {

        // Wir setzen das Objekt
        ConfigurationChangeEventImpl event = new ConfigurationChangeEventImpl(this, new CombinedReadOnlyConfig<>(serverConfig), new Configuration(newConfig, serverConfig.getDefaultsFromClass()), serverConfig.getDefaultsFromClass());

        // Alle Listener informieren, welche ggf. auf Änderungen reagieren
        // müssen.
        for (ConfigurationListener configListener : configListeners) {
            // Test pass: every listener sees the same event with isTest true. An exception from
            // any listener propagates and stops the remaining ones.
            configListener.configChange(event, true);
        }

        // Listeners apply the change only if no test reported an error, and the base configuration
        // is replaced only when something changed. The event is returned either way, so callers
        // can read grades such as RestartRequired.
        if (!event.isError()) {

            // Alle Listener informieren
            for (ConfigurationListener configListener : configListeners) {
                configListener.configChange(event, false);
            }

            if (event.hasChanged()) {
                // Saving the config
                serverConfig.getBaseConfig().replaceProperties(newConfig);
            }
        }

        return event;
    }

    /**
     * Same identity check as addLifecycleEngineListener, so one listener object is never asked
     * twice per pass.
     */
    public void addConfigListener(ConfigurationListener listener) {
        boolean isAlreadyRegistered = false;
        for (ConfigurationListener l : this.configListeners) {
            if (l == listener) {
                isAlreadyRegistered = true;
                break;
            }
        }
        if (!isAlreadyRegistered) {
            this.configListeners.add(listener);
        }
    }

    public void removeConfigListener(ConfigurationListener listener) {
        configListeners.remove(listener);
    }

    public ClientEngine getClientEngine() {
        return clientEngine;
    }

    public DMSEngine getDmsEngine() {
        return dmsEngine;
    }

    public UpdateEngine getUpdateEngine() {
        return updateEngine;
    }

    public ServerStarter getServerStarter() {
        return serverStarter;
    }

    public Version getServerStarterVersion() {
        return serverStarterVersion;
    }

    public String getServerStarterPassword() {
        return serverStarterPassword;
    }

    /**
     * JVM shutdown hook. While active, an outside termination brings the server down as a reboot
     * with flag 2 and no reason; _shutdown recognises this thread and halts instead of calling
     * System.exit.
     */
    class ShutdownHook extends ServerThread {

        private Logger  logger = LoggerFactory.getLogger(ShutdownHook.class);
        /**
         * Cleared by _shutdown before it does its work, so a hook run afterwards does nothing.
         */
        private boolean active = true;

        public ShutdownHook(String name) {
            super(name);
        }

        @Override
        public void run() {
            if (active) {
                logger.info("KILL-Signal erhalten. Zum Neustart herunter fahren");
                _shutdown(true, 2, null, false);
            }
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }
    }

    /**
     * Debug page mounted at /DEBUG in debugging mode. Each request prints the current user and
     * then, based on the action parameter, runs updates or scripts, stops or reboots, or sends a
     * test mail, and prints the form again.
     */
    class DebugServlet extends HttpServlet {

        private Logger logger = LoggerFactory.getLogger(DebugServlet.class);

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

            PrintWriter out = resp.getWriter();
            resp.setContentType("text/html");
            out.println("<html><body><i>Current UserContext: " + UserContext.GetUser() + "</i><p>");

            // Multipart request bodies are refused with a ServletException.
            if (req.getContentType() != null && req.getContentType().contains("multipart/form-data")) {
                logger.error("Das Paket com.servlets von oreilly ist einfach zu oll!");
                throw new ServletException("multipart/form-data wird nicht mehr unterstützt");
            } else if (req.getParameter("action") == null) {
                printOptions(req, resp);

            } else if (req.getParameter("action").equals("serverupdate")) {
                out.println("<p style='color:red'>Server-Updates werden gesucht</p>");
                logger.debug("Server-Updates werden gesucht");
                try {
                    updateEngine.checkServerUpdatesOnly();
                } catch (UpdateException e) {
                    out.println("<p style='color:red'>Fehler beim einspielen der Updates: " + e.getLocalizedMessage() + "</p>");
                    logger.error(e.getLocalizedMessage(), e);
                }
                printOptions(req, resp);

            } else if (req.getParameter("action").equals("fullupdate")) {
                out.println("<p style='color:red'>Komplettupdates werden gesucht</p>");
                logger.debug("Komplettupdates werden gesucht");
                try {
                    updateEngine.startUpdate();
                } catch (UpdateException e) {
                    out.println("<p style='color:red'>Fehler beim einspielen der Updates: " + e.getLocalizedMessage() + "</p>");
                    logger.error(e.getLocalizedMessage(), e);
                }
                printOptions(req, resp);

            } else if (req.getParameter("action").equals("skript")) {
                out.println("<p style='color:red'>Skript wird gesucht und ausgeführt</p>");
                logger.debug("Skript suche starten");

                scriptEngine.checkAndRunScripts();
                printOptions(req, resp);

            } else if (req.getParameter("action").equals("shutdown")) {
                out.println("<p style='color:red'>Der Server wird heruntergefahren</p>");
                logger.debug("Der Server wird heruntergefahren!");
                // Goes through the same role check as any other caller; the stop runs in its own
                // thread, so the page can still be written.
                ServerContext.this.shutdown(null);
                printOptions(req, resp);

            } else if (req.getParameter("action").equals("reboot")) {
                out.println("<p style='color:red'>Der Server wird neu gestartet</p>");
                logger.debug("Server wird neu gestartet!");
                ServerContext.this.reboot(null);
                printOptions(req, resp);

            } else if (req.getParameter("action").equals("dmsupdate")) {
                out.println("<p style='color:red'>DMS-Updates werden geladen und eingespielt</p>");
                try {
                    updateEngine.checkDMSUpdatesOnly();
                } catch (UpdateException e) {
                    out.println("<p style='color:red'>Fehler beim einspielen der Updates: " + e.getLocalizedMessage() + "</p>");
                    logger.error(e.getLocalizedMessage(), e);
                } catch (Throwable t) {
                    out.println("<p style='color:red'>Fehler beim einspielen der Updates: " + t.getLocalizedMessage() + "</p>");
                    logger.error(t.getLocalizedMessage(), t);
                }
                printOptions(req, resp);

            } else if (req.getParameter("action").equals("testmail")) {
                logger.debug("Testmail senden");
                String message = "OK";

                mailEngine.sendNotification(NotificationType.Information, SpecialRecipient.ADMIN, "TestMail", null, "Das ist eine Testmail");
                out.println("<p style='color:red'>Eine Testmail wurde versandt. Der Server meldete: " + message + "</p>");
                printOptions(req, resp);
            }
            // The writer is closed before the buffer is flushed.
            out.close();
            resp.flushBuffer();
        }

        /**
         * Posts back to /DEBUG; each submit button sends its own value as the action parameter.
         */
        private void printOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
            StringBuilder b = new StringBuilder();
            b.append("<form method='post' action='/DEBUG'>");
            b.append("<p>Serverupdates laden: ").append("<input type='submit' name='action' value='serverupdate'>").append("</p>");
            b.append("<p>Komplettupdates laden: ").append("<input type='submit' name='action' value='fullupdate'>").append("</p>");
            b.append("<p>Skript laden: ").append("<input type='submit' name='action' value='skript'>").append("</p>");
            b.append("<p>Server stoppen: ").append("<input type='submit' name='action' value='shutdown'>").append("</p>");
            b.append("<p>Server neu starten: ").append("<input type='submit' name='action' value='reboot'>").append("</p>");
            b.append("<p>Testmail senden: ").append("<input type='submit' name='action' value='testmail'>").append("</p>");
            b.append("<p>DMS-Update starten: ").append("<input type='submit' name='action' value='dmsupdate'>").append("</p>");
            b.append("</form><br>");
            b.append("<form method='post' action='/DEBUG' enctype='multipart/form-data'>");
            b.append("<p>Plugin einspielen: ").append("<input type='file' name='file'><input type='submit' name='action' value='install'>").append("</p>");
            b.append("</form></body></html>");
            PrintWriter out = resp.getWriter();
            out.println(b.toString());

        }
    }

    /**
     * Ermittelt die Host-ID des Servers und gleicht sie mit der in den ServerProperties gespeicherten ab.
     */
    private class HostID {

        /**
         * Cached after the first successful call and never reset, so a changed host shows only
         * after a restart.
         */
        private String hostId;

        /**
         * Ermittelt einmalig die Host-ID und vergleicht sie mit der gespeicherten. Bei einer
         * Diskrepanz wird die neue Host-ID gespeichert.
         * 
         * @return Host-ID des Servers
         * @throws IOException
         */
        public String getHostId() throws IOException {
            if (hostId == null) {
                // ID stored by an earlier run, or null on first use.
                String lastHostId = serverProperties.getString("host.unique.id");

                hostId = null;
                try {

                    // Bestimme die neue ID
                    hostId = Utils.buildHostID(dmsEngine.getBasePath());
                } catch (IOException e) {
                    // If building the ID fails, the stored ID is reused. With none stored the call
                    // throws IOException and the cache stays empty, so the next call tries again.
                    if (lastHostId == null) {
                        // Keine ID bekannt, daher kann keine Identifikation geliefert werden.
                        LOG.error("Fehler beim Beziehen der System-Identifikation", e);
                        throw new IOException("Konnte keine Identifikation erstellen");
                    }
                    // Server verwendet die hinterlegte HostID
                    LOG.warn("Fehler beim Beziehen der System-Identifikation. Verwende die bisherige HostID", e);
                    hostId = lastHostId;
                }

                // The ID is stored when none was known before or when it differs from the stored
                // one; the change is logged as a warning.
                if (lastHostId == null) {
                    // Wir haben diesen Wert zuvor noch nicht gespeichert und es ist die erste Verwendung der HostID
                    serverProperties.setString("host.unique.id", hostId);
                    LOG.info("Neue Host-ID des Servers: " + hostId);
                } else if (!hostId.equals(lastHostId)) {
                    // Die Host-ID hat sich geändert
                    serverProperties.setString("host.unique.id", hostId);
                    LOG.warn("Die Host-ID des Servers hat sich geändert! Neue ID: " + hostId);
                }
            }
            return hostId;
        }
       
    }
    
    
}
