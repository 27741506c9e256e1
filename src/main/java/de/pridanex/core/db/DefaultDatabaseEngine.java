/*
 * Connects the server to a PostgreSQL database and manages its startup. The database is either a
 * cluster the server runs itself, for which it finds, unpacks, creates or migrates binaries and
 * cluster directories on disk, or an external server described by server properties. initEngine
 * must run first. It collects name references from DatabaseConstants, builds the connection
 * settings, opens a HikariCP pool with retries, tests a query, prepares Hibernate and brings the
 * system tables up to DatabaseVersion through SQL scripts; startEngine then registers the weekly
 * backup and the daily cleanup. Afterwards callers borrow pooled connections with autocommit off,
 * get Hibernate sessions from a factory that is rebuilt lazily whenever annotated classes are
 * added, load cached SQL templates whose placeholders are resolved, and read or write key/value
 * properties in server_property per plugin. The engine state shared by all methods gates property
 * access, class registration and database availability.
 */
package de.pridanex.core.db;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.pool.HikariPool;

import de.pridanex.api.cron.StaticCronTaskIntervall;
import de.pridanex.api.db.DatabaseDialect;
import de.pridanex.core.Messages;
import de.pridanex.core.ServerContext;
import de.pridanex.core.ServerProperties;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEntry.Result;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.config.ConfigurationListener;
import de.pridanex.core.db.dao.DAOFactoryImpl;
import de.pridanex.core.db.dmsmirror.DMSMirrorEngine;
import de.pridanex.core.db.entity.DAOFactory;
import de.pridanex.core.db.entity.StaticdataCountry;
import de.pridanex.core.db.file.MyDatabaseFileContext;
import de.pridanex.core.dms.DMSEngine;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.StateException;
import de.pridanex.core.statics.Environment;
import de.pridanex.core.utils.Utils;
import de.pridanex.core.utils.cleanup.DailyCleanupListener;
import de.renvofen.commons.config.Config;
import de.renvofen.commons.config.provider.StringBasedConfig;
import de.renvofen.commons.crypt.CrypterException;
import de.lanvotix.globals.Interface;
import de.lanvotix.globals.Version;
import de.lanvotix.globals.VersionFormatException;
import de.bravania.shared.db.DatabaseConfig;
import de.bravania.shared.db.DatabaseException;
import de.bravania.shared.db.DatabaseServerStringConfigPropertyProvider;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.db.impl.DefaultSequencer;
import de.bravania.shared.utils.Sequencer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cache.jcache.internal.JCacheRegionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.query.Query;
import org.hibernate.tool.schema.Action;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Die {@link DefaultDatabaseEngine} stellt Funktionen zur Verfügung um eine JDBC
 * Datenbank anzusteuern
 */
public class DefaultDatabaseEngine extends AbstractServerEngine implements DatabaseEngine, ConfigurationListener, DailyCleanupListener {

	/** Interner Logger KlassenInstanz */
	private static final Logger LOG = LoggerFactory.getLogger(DefaultDatabaseEngine.class);

	/** Aktuelle DatenbankVersion */
	public static final int DatabaseVersion = 57;

	/** Muster für die Extraktion der PostgreSQL Version aus der Versionsabfrage */
	private static Pattern PostgreSQLVersionPattern = Pattern.compile("PostgreSQL (\\d+\\.\\d+(.\\d+)?).*");

	/** Muster für die Verzeichnisnamen der lokalen PostgreSQL-Installationen */
	public static Pattern PostgreSQLDirectoryNamePattern = Pattern.compile("(\\d+\\.\\d+(\\.\\d+)?)");

	/** Muster für das Wurzelverzeichnis im PostgreSQL-Archiv */
	private static Pattern PostgreSQLArchivDirectoryNamePattern = Pattern.compile("pgsql\\-(\\d+\\.\\d+(\\.\\d+)?)");

	/** Name des Windows-Dienstes der verwalteten Datenbank */
	private static final String MANAGED_DB_WINDOWS_SERVICE_NAME = "KFZ3000-Datenbank";

	/** Serverkontext */
	private ServerContext serverContext;

	/**
	 * Setzt den DatenbankWert in den Paramater-Index und behandelt NULL Werte richtig
	 * 
	 * @param col
	 *            Parameter-Index
	 * @param value
	 *            Datenbank-Wert
	 * @param ps
	 *            Prepared-Statement in das der Wert gesetzt wird
	 * 
	 * @throws SQLException
	 */
	public static void setValueOrNull(final int col, final String value, final PreparedStatement ps) throws SQLException {
		// Delegates with maxLength 0, which switches truncation off, so the whole string is bound
		// unchanged.
		DefaultDatabaseEngine.setValueOrNull(col, value, ps, 0);
	}

	/**
	 * Setzt den DatenbankWert in den Paramater-Index und behandelt NULL Werte richtig
	 * 
	 * @param col
	 *            Parameter-Index
	 * @param value
	 *            Datenbank-Wert
	 * @param ps
	 *            Prepared-Statement in das der Wert gesetzt wird
	 * @param maxLength
	 *            Maximallänge des Wertes. Wenn der Wert größer ist, wird er gekürzt
	 * @throws SQLException
	 */
	public static void setValueOrNull(final int col, String value, final PreparedStatement ps, final int maxLength) throws SQLException {
		// An empty string is treated exactly like null and bound as SQL NULL, so this method never
		// writes '' into a column; Types.NULL is passed as the type hint instead of a character
		// type.
		if (value == null || "".equals(value))
			ps.setNull(col, Types.NULL);
		else {
			// Truncation only happens when a positive limit is smaller than the length: "Hamburg"
			// with maxLength 3 binds "Ham", while maxLength 0 or 10 binds "Hamburg". The cut
			// counts UTF-16 chars, not bytes.
			if (maxLength > 0 && maxLength < value.length())
				value = value.substring(0, maxLength);
			ps.setString(col, value);
		}
	}

	/**
	 * Setzt den DatenbankWert in den Paramater-Index und behandelt NULL Werte richtig
	 * 
	 * @param col
	 *            Parameter-Index
	 * @param value
	 *            Datenbank-Wert
	 * @param ps
	 *            Prepared-Statement in das der Wert gesetzt wird
	 * @throws SQLException
	 */
	public static void setValueOrNull(final int col, final Integer value, final PreparedStatement ps) throws SQLException {
		// A null Integer becomes SQL NULL; any other value, including 0, is unboxed and bound as
		// int.
		if (value == null)
			ps.setNull(col, Types.NULL);
		else
			ps.setInt(col, value);
	}

	/**
	 * Setzt den DatenbankWert in den Paramater-Index und behandelt NULL Werte richtig
	 * 
	 * @param col
	 *            Parameter-Index
	 * @param value
	 *            Datenbank-Wert
	 * @param ps
	 *            Prepared-Statement in das der Wert gesetzt wird
	 * @throws SQLException
	 */
	public static void setValueOrNull(final int col, final BigDecimal value, final PreparedStatement ps) throws SQLException {
		// A null BigDecimal becomes SQL NULL; otherwise the exact decimal value with its scale is
		// handed to the driver.
		if (value == null)
			ps.setNull(col, Types.NULL);
		else
			ps.setBigDecimal(col, value);
	}

	/**
	 * Setzt den DatenbankWert in den Paramater-Index und behandelt NULL Werte richtig
	 * 
	 * @param col
	 *            Parameter-Index
	 * @param value
	 *            Datenbank-Wert
	 * @param ps
	 *            Prepared-Statement in das der Wert gesetzt wird
	 * @throws SQLException
	 */
	public static void setValueOrNull(final int col, final int value, final PreparedStatement ps) throws SQLException {
		// For the primitive overload 0 is the marker for "no value": 0 is written as NULL and 7 is
		// written as 7, so a zero can only be stored through the Integer overload.
		if (value == 0)
			ps.setNull(col, Types.NULL);
		else
			ps.setInt(col, value);
	}

	/**
	 * Setzt den DatenbankWert in den Paramater-Index und behandelt NULL Werte richtig
	 * 
	 * @param col
	 *            Parameter-Index
	 * @param value
	 *            Datenbank-Wert
	 * @param ps
	 *            Prepared-Statement in das der Wert gesetzt wird
	 * @throws SQLException
	 */
	protected static void setValueOrNull(final int col, final Date value, final PreparedStatement ps) throws SQLException {
		// A null date becomes SQL NULL without consulting the statement's metadata.
		if (value == null)
			ps.setNull(col, Types.NULL);
		else {
			// The target type is read from the parameter metadata of the prepared statement, so
			// one java.util.Date binds as DATE, TIME or TIMESTAMP depending on the column behind
			// the placeholder; this needs a metadata lookup on every call and a driver that
			// reports the parameter type.
			final int colType = ps.getParameterMetaData().getParameterType(col);
			switch (colType) {
			case Types.DATE:
				// Each branch converts through the epoch milliseconds of the value; the chosen
				// java.sql type decides which part (day, time of day or both) the driver sends.
				ps.setDate(col, new java.sql.Date(value.getTime()));
				break;
			case Types.TIME:
				ps.setTime(col, new Time(value.getTime()));
				break;
			case Types.TIMESTAMP:
				ps.setTimestamp(col, new Timestamp(value.getTime()));
				break;
			default:
				// Any other reported type, for example VARCHAR, makes the call fail instead of
				// guessing a conversion.
				throw new SQLException("Unbekannter Datentyp: " + colType);
			}
		}
	}

	/** Hibernate Konfiguration */
	private Configuration hibernateConfiguration = null;

	/** Hibernate Sessionfactory */
	private SessionFactory hibernateSessionFactory;

	/** Hibernate Configuration Properties */
	private Properties hibernateProperties;

	/** Wurde an der Hibernatekonfiguration etwas geändert, wird die SessionFactory beim nächsten Zugriff neu erzeugt */
	private boolean hibernateSessionFactoryDirty = true;

	/** Datenbankkonfiguration */
	private DatabaseConfiguration databaseConfiguration;

	/**
	 * Created in the constructor, but only initialized and started when db.mirrorengine.enabled is
	 * set; configChange may clear it and shut it down at runtime.
	 */
	private DMSMirrorEngine dmsMirrorEngine;

	/**
	 * One DatabaseConfig per module name, created lazily by getDatabaseConfig; a null module is
	 * stored under the key "".
	 */
	private Map<String, DatabaseConfig> databaseConfigs = new HashMap<String, DatabaseConfig>();

	/**
	 * SQL templates keyed by their full resource path, for example "/res/sql/tables/setup.sql",
	 * holding the text with all placeholders already replaced.
	 */
	private Map<String, String> sqlStatements = new HashMap<String, String>();

	/**
	 * Filled in initEngine from the DatabaseConstants fields whose reference annotation has type
	 * 2; loadSQLStatement uses it to resolve {tbl:name} placeholders.
	 */
	private Map<String, String> tableRefs = new HashMap<String, String>();

	/**
	 * Filled in initEngine from fields whose reference annotation has type 1; loadSQLStatement
	 * uses it to resolve {db:name} placeholders.
	 */
	private Map<String, String> databaseRefs = new HashMap<String, String>();

	/** Datenbank DAO */
	private DAOFactoryImpl daoFactory;

	/** Dateizugriff Server */
	private MyDatabaseFileContext databaseFileContext;

	/** Verwaltete PostgreSQL Datenbank */
	private PostgresDatabase managedDatabase = null;

	/**
	 * The thread that called shutdownEngine; while the state is STOPPING, isDatabaseAvailable
	 * answers true only for this thread.
	 */
	private Thread shutdownThread = null;

	/**
	 * The HikariConfig last built by configureConnectionPool; each retry in initEngine builds a
	 * new one.
	 */
	private HikariConfig config;

	/**
	 * The pool every getConnection call borrows from; it is null until configureConnectionPool has
	 * succeeded and is closed in shutdownEngine.
	 */
	private HikariDataSource ds;

	/** Hibernate-Listener */
	private HibernateEventInterceptor eventInterceptor = new HibernateEventInterceptor();

	/**
	 * Konstruiert eine DefaultDatabaseEngine
	 * 
	 * @param context
	 *            Serverkontext
	 */
	public DefaultDatabaseEngine(final ServerContext context) {
		// The context is stored first because the mirror engine and the file context created next
		// receive both the context and this engine.
		serverContext = context;
		hibernateSessionFactoryDirty = true;
		// These helpers get a reference to the engine before initEngine has built the pool, so
		// anything they do that reaches getConnection before initialization would find no pool.
		dmsMirrorEngine = new DMSMirrorEngine(context, this);
		databaseFileContext = new MyDatabaseFileContext(context, this);
		// The static registration ties HibernateConnectionProvider to this instance;
		// configureHibernate later names that class as hibernate.connection.provider_class, so
		// this has to happen before any session factory is built.
		HibernateConnectionProvider.setDatabaseServerEngine(this);
		// From here on configChange is called for configuration edits, even before initEngine has
		// run.
		context.addConfigListener(this);
		setEngineState(EngineState.CREATED);
	}

	/**
	 * Answers every watched key with a test result: RestartRequired or Error for a change, Ok when
	 * the key is unchanged. With isTest set, the method only validates and performs no side
	 * effects apart from the port check.
	 */
	@Override
	public void configChange(final ConfigurationChangeEvent event, final boolean isTest) throws ConfigurationChangeException {
		// DMS Mirror Engine aktiv/deaktiv Schalter
		ConfigurationChangeEntry entry = event.getConfigurationChangeEntry("db.mirrorengine.enabled");
		// Switching the mirror engine off outside a test clears its data and stops it at once
		// while still reporting RestartRequired; switching it on only takes effect at the next
		// start, because initEngine and startEngine read the flag.
		if (entry.hasChanged()) {
			entry.setTestResult(Result.RestartRequired);
			if (!isTest && !entry.getNewValue().getBoolean())
				dmsMirrorEngine.clearMirrorAndShutdown();
		} else
			entry.setTestResult(Result.Ok);

		// Lokale Datenbank Port
		entry = event.getConfigurationChangeEntry("db.managed.port");
		if (entry.hasChanged()) {
			// The new port is checked for availability on this host; a port that is in use yields
			// Error with a message and so rejects the change, while a free port still needs a
			// restart.
			final int port = entry.getNewValue().getInteger();
			if (Utils.checkIfPortIsAvailable(port))
				entry.setTestResult(Result.RestartRequired);
			else
				entry.setTestResult(Result.Error, "Der angegebene Port steht nicht zur Verfügung");
		} else
			entry.setTestResult(Result.Ok);

		// Lokale Datenbank Max Connections
		entry = event.getConfigurationChangeEntry("db.managed.max-connections");
		// Max connections and the additional networks are only read in initEngine before the
		// managed instance starts, so any change to them needs a restart.
		entry.setTestResult(entry.hasChanged() ? Result.RestartRequired : Result.Ok);

		// Lokale Datenbank TCP-Netzwerke
		entry = event.getConfigurationChangeEntry("db.managed.additional-networks");
		entry.setTestResult(entry.hasChanged() ? Result.RestartRequired : Result.Ok);
	}

	@Override
	public void initEngine() throws EngineException {
		// Each step below either completes or throws EngineException; the state only moves on to
		// INITIALIZED at the end.
		setEngineState(EngineState.INITIALIZING);

		// Ermittle alle Referenzen auf Datenbankobjekte und deren Namen
		try {
			// Reads every public field of DatabaseConstants by reflection; field.get(null) works
			// because the values read are static constants.
			for (final Field field : DatabaseConstants.class.getFields()) {
				final DatabaseReferenceField databaseReference = field.getAnnotation(DatabaseReferenceField.class);
				if (databaseReference != null)
					switch (databaseReference.type()) {
					// Annotation type 2 goes to tableRefs and type 1 to databaseRefs; any other
					// type aborts initialization. When two fields share a reference name, the
					// later field overwrites the earlier entry.
					case 2:
						tableRefs.put(databaseReference.name(), (String) field.get(null));
						break;
					case 1:
						databaseRefs.put(databaseReference.name(), (String) field.get(null));
						break;
					default:
						throw new EngineException("Unbekannter Referenzierungstyp: " + databaseReference.type());
					}
			}
		} catch (final SecurityException e) {
			// Reflection failures are wrapped so that initEngine only reports EngineException.
			throw new EngineException(e);
		} catch (final IllegalArgumentException e) {
			throw new EngineException(e);
		} catch (final IllegalAccessException e) {
			throw new EngineException(e);
		}

		try {
			// Server kann mit lokaler Datenbank betrieben werden
			if (serverContext.getServerProperties().getBoolean("db.managed")) {
				// initPostgresDatabase only picks or creates binaries and a cluster; port,
				// connection limit and extra networks are set afterwards but before startInstance,
				// so they apply to this start.
				managedDatabase = initPostgresDatabase();
				managedDatabase.setConfPort(serverContext.getServerConfig().getInteger("db.managed.port"));
				managedDatabase.setConfMaxConnections(serverContext.getServerConfig().getInteger("db.managed.max-connections"));
				managedDatabase.setAdditionalAllowedNetworks(serverContext.getServerConfig().getStringArray("db.managed.additional-networks"));
				LOG.info(String.format("Start des Datenbankclusters %s", managedDatabase.getClusterPath()));
				managedDatabase.startInstance();
				// For the managed database the connection parameters come from the started
				// instance, not from the db.* properties used in the external branch.
				databaseConfiguration = managedDatabase.getDatabaseConfiguration();
				LOG.info("Start der Datenbankinstanz erfolgreich");

				// Firewalleinstellungen prüfen
				try {
					// The firewall rule is only checked on Windows, for the postgres binary of the
					// chosen installation. A true result means the rule was already correct, false
					// means it was adjusted.
					if (Utils.isWindowsOS()) {
						final String ruleName = "PridaNex (managed-db)";
						final Path binaryPath = managedDatabase.getPostgresCommand();
						LOG.trace("Prüfen und ggf korrigieren der Firewalleinstellungen");
						if (Utils.checkAndAdjustFirewall(ruleName, binaryPath))
							LOG.debug("Die Firewalleinstellungen für die Datenbank sind korrekt");
						else
							LOG.info("Die Firewalleinstellungen für die Datenbank wurden erfolgreich korrigiert");
					}
				} catch (IOException e) {
					// A failed firewall check is only logged, and initialization continues.
					LOG.error("Prüfung der Firewall fehlgeschlagen", e);
				}
			} else { // Server hängt sich an eine bereits vorhande Instanz

				// External server: every setting comes from the server properties and is validated
				// before it is copied into the configuration.
				databaseConfiguration = new DatabaseConfiguration(false);

				// Parameter Syntaxcheck
				final String host = serverContext.getServerProperties().getString("db.host");
				final Integer port = serverContext.getServerProperties().getInteger("db.port");
				final String user = serverContext.getServerProperties().getString("db.user");
				// The password is read as a byte array through getByteArray with a key and turned
				// into a String with the platform charset; a CrypterException from this step is
				// wrapped into EngineException below.
				final String pass = new String(serverContext.getServerProperties().getByteArray("db.pass", PSK));
				final String db = serverContext.getServerProperties().getString("db.database");
				final String driverClass = serverContext.getServerProperties().getString("db.driver_class");
				final String driverUrl = serverContext.getServerProperties().getString("db.driver_url");
				final String dialect = serverContext.getServerProperties().getString("db.dialect");
				// All seven strings go through Utils.ensureNotEmpty, and the port has to be
				// non-null and non-zero; otherwise a DatabaseException ends initialization.
				if (Utils.ensureNotEmpty(host, user, pass, db, driverClass, driverUrl, dialect) && port != null && port != 0) {
					databaseConfiguration.setHost(host);
					databaseConfiguration.setPort(port.toString());
					databaseConfiguration.setUser(user);
					databaseConfiguration.setPass(pass);
					databaseConfiguration.setDatabase(db);
					databaseConfiguration.setDriverClass(driverClass);
					databaseConfiguration.setDriverUrl(driverUrl);
					// DatabaseDialect.valueOf needs the exact enum constant name such as
					// POSTGRESQL; any other spelling throws IllegalArgumentException.
					databaseConfiguration.setDatabaseDialect(DatabaseDialect.valueOf(dialect));
				} else
					throw new DatabaseException("Nicht alle obligatorischen Angaben für eine externe Datenbank wurden angegeben");
			}
		} catch (DatabaseException e) {
			// Both configuration failures end up as EngineException.
			throw new EngineException(e);
		} catch (CrypterException e) {
			throw new EngineException(e);
		}

		// Try to connect to database and hope it starts up
		boolean retry = false;
		int retryCount = 0;
		do {
			retry = false;
			try {
				if (retryCount != 0) {
					Thread.sleep(15000);
					LOG.warn(retryCount + ". Wiederholungsversuch von maximal 3 Versuchen");
				}
				configureConnectionPool(databaseConfiguration);
			} catch (HikariPool.PoolInitializationException e) {
				final String message = e.getLocalizedMessage().toLowerCase();
				// Only two failures are retried: the "starting up" message in English or German,
				// and "connection to host:port refused", where the host has to consist of word
				// characters such as localhost. Any other failure, or a fourth failure, aborts
				// initialization.
				if ((message.contains("the database system is starting up") || message.contains("das datenbanksystem startet")) && retryCount < 3) {
					retryCount++;
					LOG.warn("Die Datenbank ist noch am starten. Ein Vebindungsversuch wird in 15 Sekunden wiederholt");
					retry = true;
				} else if (e.getLocalizedMessage().toLowerCase().matches(".*connection to \\w+:\\d+ refused.*") && retryCount < 3) {
					retryCount++;
					LOG.warn("Die Datenbank konnte nicht erreicht werden. Ein Vebindungsversuch wird in 15 Sekunden wiederholt");
					retry = true;
				} else
					throw new EngineException("Fehler beim initialisieren des ConnectionPools", e);
			} catch (InterruptedException e) {
				// An interrupt during the sleep aborts initialization instead of retrying.
				throw new EngineException(e);
			}
		} while (retry);

		// Testen der DB Verbindung
		retry = false;
		// A second loop with the same three-retry, 15-second scheme runs a real query on a pooled
		// connection; here only the German "starting up" message leads to a retry.
		retryCount = 0;
		do {
			retry = false;
			Connection con = null;
			PreparedStatement ps = null;
			try {
				if (retryCount != 0) {
					Thread.sleep(15000);
					LOG.warn(retryCount + ". Wiederholungsversuch von maximal 3 Versuchen");
				}
				LOG.debug("Teste Datenbankverbindung");
				con = getConnection();
				// Only PostgreSQL is supported; any other dialect fails the test as an
				// SQLException and sets the state to FAILED.
				switch (databaseConfiguration.getDatabaseDialect()) {
				case POSTGRESQL:
					ps = con.prepareStatement("SELECT 1");
					ps.executeQuery().close();
					LOG.debug("Verbindung erfolgreich etabliert");
					break;
				default:
					throw new SQLException("Unbekannter Datenbankdialekt");
				}
			} catch (SQLException e) {
				if (e.getLocalizedMessage().toLowerCase().contains("das datenbanksystem startet") && retryCount < 3) {
					retryCount++;
					LOG.warn("Die Datenbank meldet '" + e.getLocalizedMessage() + "'. Startvorgang wird verzögert; Wiederholungsvorgang in 15 Sekunden.");
					retry = true;
					// In a do-while loop, continue jumps to the loop condition, so with retry set
					// to true the test repeats; the finally block still closes con and ps first.
					continue;
				} else {
					// A final failure marks the engine FAILED before throwing, which tells the
					// rest of the server that the database is unusable.
					final EngineException engineException = new EngineException(MessageFormat.format(Messages.getString("DatabaseServerEngine.3"), e.getMessage()), e);
					LOG.error(e.getLocalizedMessage(), e);
					setEngineState(EngineState.FAILED);
					throw engineException;
				}
			} catch (InterruptedException e) {
				throw new EngineException(e);
			} finally {
				// Flag 0 closes the test connection and statement without commit or rollback.
				_internalCloseResources(0, con, ps);
			}
		} while (retry);

		// hibernate konfigurieren
		configureHibernate();
		// A fresh Configuration is built and the core entity added; the session factory is not
		// built yet, because the dirty flag stays true until the first session is requested. The
		// system tables are checked next, before the state changes.
		addCoreHibernateClasses();

		// Prüfe und initialisiere Datenbanktabellen
		checkCoreTables();

		// INITIALIZED is only set once the tables are current; from now on
		// addHibernateAnnotatedClass accepts classes, but the property methods still wait for
		// STARTED.
		setEngineState(EngineState.INITIALIZED);

		// DMS Mirror initialisieren
		if (serverContext.getServerConfig().getBoolean("db.mirrorengine.enabled"))
			dmsMirrorEngine.initEngine();
	}

	@Override
	public PostgresDatabase getManagedDatabase() {
		// Null when the server is attached to an external database.
		return managedDatabase;
	}

	@Override
	public String loadSQLStatement(String name) throws SQLException, FileNotFoundException {
		// Normalizes the name to a classpath path: "tables/setup" and "/tables/setup.sql" both
		// become "/res/sql/tables/setup.sql".
		if (!name.endsWith(".sql"))
			name += ".sql";
		if (name.startsWith("/"))
			name = name.substring(1);
		name = "/res/sql/" + name;
		String sql = sqlStatements.get(name);
		// Only the first request reads and resolves the file; later calls return the cached text,
		// so a resource changed at runtime is not seen again.
		if (sql == null) {
			try {
				sql = Utils.getResourceStringContent(name);
				// Ersetze Platzhalter
				final StringBuilder newSql = new StringBuilder();
				// A placeholder is a brace, a type, a colon and a name, both made of word
				// characters. If tableRefs maps name to T, "DROP TABLE {tbl:name}" becomes "DROP
				// TABLE T"; the reference maps stay empty until initEngine has run, so any
				// placeholder fails before that.
				final Pattern p = Pattern.compile("\\{(\\w+):(\\w+)\\}");
				final Matcher m = p.matcher(sql);
				// last marks the end of the previous match, so the text between placeholders is
				// copied verbatim.
				int last = 0;
				while (m.find()) {
					newSql.append(sql.substring(last, m.start()));
					last = m.end();
					String refName;
					if ("db".equals(m.group(1))) {
						refName = databaseRefs.get(m.group(2));
						if (refName != null)
							newSql.append(refName);
						else
							throw new SQLException("Unbekannte Referenzierung '" + m.group(2) + "'. In Platzhalter: " + m.group());
					} else if ("tbl".equals(m.group(1))) {
						refName = tableRefs.get(m.group(2));
						if (refName != null)
							newSql.append(refName);
						else
							throw new SQLException("Unbekannte Referenzierung '" + m.group(2) + "'. In Platzhalter: " + m.group());
					} else
						throw new SQLException("Unbekannter Platzhaltertyp '" + m.group(1) + "'. In Platzhalter: " + m.group());
				}
				// Appends everything after the last placeholder, or the whole text when there is
				// none.
				newSql.append(sql.substring(last));
				sql = newSql.toString();
				// Only fully resolved text is cached; an unknown reference throws before this put,
				// so the file is read and resolved again on the next call.
				sqlStatements.put(name, sql);
			} catch (final FileNotFoundException e) {
				// FileNotFoundException is rethrown unchanged so that createTables and
				// upgradeTables can skip optional post scripts, while other read errors become
				// SQLException.
				throw e;
			} catch (final IOException e) {
				throw new SQLException(e);
			}
		}
		return sql;
	}

	@Override
	public StaticdataCountry findCountryByISOCode(final String isoCode) {
		// Only two- or three-letter codes are looked up; anything else returns null without a
		// query.
		if (isoCode == null || "".equals(isoCode) || isoCode.length() < 2 || isoCode.length() > 3)
			return null;
		String sql = null;
		// Two letters select the alpha-2 column, three letters the alpha-3 column: "DE" is
		// compared with iso31661Alpha2, "DEU" with iso31661Alpha3.
		if (isoCode.length() == 2)
			sql = "FROM StaticdataCountry country WHERE country.iso31661Alpha2 = :countryCode";
		else
			sql = "FROM StaticdataCountry country WHERE country.iso31661Alpha3 = :countryCode";
		// Opens a separate session for each call (not the thread-bound current session) and closes
		// it through try-with-resources. uniqueResult returns null when nothing matches and throws
		// when more than one row matches.
		try (Session session = openHibernateSession();) {
			session.beginTransaction();
			final Query<StaticdataCountry> q = session.createQuery(sql, StaticdataCountry.class);
			q.setParameter("countryCode", isoCode);
			return q.uniqueResult();
		}
	}

	/**
	 * Leere DB Tabellen erzeugen und Upgrades durchführen
	 * 
	 * @throws EngineException
	 */
	private void checkCoreTables() throws EngineException {
		// One connection carries all create or upgrade statements, so they are committed together
		// at the end.
		Connection c = null;
		try {
			c = getConnection();
			// Prüfe ob Datenbank angelegt werden muss
			int version = getTablesVersion();
			LOG.debug("Server-Systemtabellen-Version: " + version);

			// Version-specific repairs run first on their own connection. After that a version of
			// 0 gets the full setup script with the create hooks, 1 to 56 are upgraded step by
			// step, and 57 or higher needs nothing.
			doCurrentVersionTasks(version);

			// Upgrade muss durchgeführt werden
			if (version < DatabaseVersion)
				if (version == 0) {
					// The create hooks have empty bodies; they only mark where work around the
					// first table creation belongs.
					doPreCreateTasks();
					createTables(c);
					doPostCreateTasks();
				} else
					upgradeTables(c, version);
			// The single commit covers every script run on c; if a script fails, no commit is
			// issued and closeResources only closes the connection.
			c.commit();
		} catch (final SQLException e) {
			throw new EngineException(e);
		} finally {
			closeResources(c);
		}
	}

	/**
	 * Tabellen in der Datenbank anlegen
	 * 
	 * @param c
	 *            Datenbank Verbindung
	 * @throws SQLException
	 *             Bei Fehlern in SQL
	 */
	private void createTables(final Connection c) throws SQLException {
		// Creates the schema from scripts, not through Hibernate, which runs with hbm2ddl set to
		// none.
		LOG.info("Erzeuge leere Systemtabellen der Datenbank");
		String sql = "";
		final String sqlPath = "tables/";
		try {
			// Only PostgreSQL scripts exist; any other dialect fails before anything is run.
			if (this.getDatabaseDialect() != DatabaseDialect.POSTGRESQL)
				throw new SQLException("Unsupported Database Dialect: " + this.getDatabaseDialect());
			// The scripts resolve to /res/sql/tables/setup.sql and
			// /res/sql/tables/setup-post-init.sql; each whole file, placeholders already resolved,
			// is sent in a single executeUpdate call.
			final String sqlFile = sqlPath + "setup.sql";
			final String postSqlFile = sqlPath + "setup-post-init.sql";
			sql = loadSQLStatement(sqlFile);
			c.createStatement().executeUpdate(sql);
			// The post-init script is optional: a missing file is skipped, while SQL errors in it
			// still propagate.
			try {
				sql = loadSQLStatement(postSqlFile);
				c.createStatement().executeUpdate(sql);
			} catch (final FileNotFoundException e) {
				// Ignorieren
			}
		} catch (final FileNotFoundException e) {
			// A missing main setup script is fatal and reported as SQLException.
			throw new SQLException("Konnte das Template für die Datenbankerzeugung nicht einladen", e);
		}
	}

	/**
	 * Führt die Upgrades durch, bis die neueste Version erreicht ist
	 * 
	 * @param c
	 *            Datenbankverbindung
	 * @param currentVersion
	 *            Aktuelle Tabellenversion
	 * @throws SQLException
	 *             Bei Fehlern in SQL
	 */
	private void upgradeTables(final Connection c, int currentVersion) throws SQLException {
		// Runs one script per version step on the given connection without committing;
		// checkCoreTables commits all steps together.
		LOG.info("Upgrade der lokalen Systemtabellen von Version " + currentVersion + " auf Version " + DatabaseVersion + " durchführen");
		String sql = "";
		final String sqlPath = "tables/";
		try {
			// The stored db_version value is not written by this method itself.
			final int targetVersion = DatabaseVersion;
			// As in createTables, only PostgreSQL scripts are available.
			if (this.getDatabaseDialect() != DatabaseDialect.POSTGRESQL)
				throw new SQLException("Unsupported Database Dialect: " + this.getDatabaseDialect());
			// Steps one version at a time. Starting at 55 it runs upgrade_055_056 and then
			// upgrade_056_057, and currentVersion ends at 57. The loop condition only stops at an
			// exact match, so callers pass a version below DatabaseVersion, which checkCoreTables
			// checks first.
			for (; currentVersion != targetVersion; currentVersion++) {
				// Both hooks receive the overall target DatabaseVersion as second argument, not
				// currentVersion + 1.
				doPreUpgradeTasks(currentVersion, targetVersion);
				// %1$03d pads to three digits: version 7 gives "upgrade_007_008", and
				// loadSQLStatement appends ".sql".
				final String versionFileName = String.format("upgrade_%1$03d_%2$03d", currentVersion, currentVersion + 1);
				final String sqlFile = sqlPath + versionFileName;
				// An optional follow-up script is named like the step with "-post-upgrade"
				// appended, for example upgrade_007_008-post-upgrade.sql.
				final String sqlFilePostUpgrade = sqlPath + versionFileName + "-post-upgrade";
				sql = loadSQLStatement(sqlFile);
				// A missing main script for any step is fatal, while a missing post-upgrade script
				// is skipped.
				c.createStatement().executeUpdate(sql);
				try {
					sql = loadSQLStatement(sqlFilePostUpgrade);
					c.createStatement().executeUpdate(sql);
				} catch (final FileNotFoundException e) {
					// Ignorieren
				}
				// The hook bodies are empty; they mark where Java work between steps belongs.
				doPostUpgradeTasks(currentVersion, targetVersion);
			}
		} catch (final FileNotFoundException e) {
			// Reported as SQLException so that checkCoreTables turns it into EngineException.
			throw new SQLException("Konnte das Template für die Datenbankerzeugung nicht einladen", e);
		}
	}

	/**
	 * Wird vor jedem Upgrade-Vorgang ausgeführt
	 * 
	 * @param currentTableVersion
	 *            Aktuelle TabellenVersion
	 * @param nextTableVersion
	 *            Ziel-Tabellenversion
	 */
	private void doPreUpgradeTasks(final int currentTableVersion, final int nextTableVersion) {
	}

	/**
	 * Wird nach jedem Upgrade-Vorgang ausgeführt
	 * 
	 * @param previousTableVersion
	 *            Vorherige Tabellenversion
	 * @param currentTableVersion
	 *            Ziel-Tabellenversion
	 */
	private void doPostUpgradeTasks(final int previousTableVersion, final int currentTableVersion) {
	}

	/**
	 * Wird in checkCoreTables vor dem Anlegen oder Upgrade der Tabellen ausgeführt
	 * 
	 * @param currentVersion
	 *            Aktuelle Version
	 */
	private void doCurrentVersionTasks(final int currentVersion) {
		// Entfernt unerwünschte UNIQUE-Constraints aus den Mirror-Tabellen
		if (currentVersion <= 45) {
			// Runs only for databases at version 45 or lower, which includes a new database at 0.
			// It uses its own connection and commit, so the dropped constraints stay dropped even
			// if a later upgrade fails.
			try (final Connection c = getConnection();)
			{
				try (Statement s = c.createStatement();)
				{
					// Lists the unique constraints (contype 'u') on the four mirror tables in the
					// public schema, except mirror_delp_unique, which is kept.
					try (ResultSet rs = s.executeQuery("SELECT rel.relname, con.conname "
							+ "FROM pg_catalog.pg_constraint con " + "INNER JOIN pg_catalog.pg_class rel ON rel.oid = con.conrelid "
							+ "INNER JOIN pg_catalog.pg_namespace nsp ON nsp.oid = connamespace WHERE nsp.nspname = 'public' " + "AND rel.relname IN ('mirror_customer', 'mirror_prospect', 'mirror_delp', 'mirror_vehicle') AND con.conname != 'mirror_delp_unique' AND con.contype = 'u'");)
					{
						while (rs.next()) {
							final String table = rs.getString(1);
							final String constraintName = rs.getString(2);

							LOG.info(String.format("Droppe unerwünschten Constraint %s aus Tabelle %s", constraintName, table));
							// Constraint killen
							try (Statement s2 = c.createStatement();)
							{
								// A second statement is needed because the first one's ResultSet
								// is still being iterated; each drop runs in the same transaction.
								s2.executeUpdate(String.format("ALTER TABLE %s DROP CONSTRAINT %s", table, constraintName));
							}
						}
					}
				}
				// All drops are committed at once after the loop.
				c.commit();
			} catch (SQLException e) {
				// Failures are only logged; table creation or upgrade still goes ahead.
				LOG.error("Fehler beim Bereinigen unerwünschter UNIQUE CONSTRAINTS", e);
			}

		}
	}

	/**
	 * Wird vor dem allerersten createTables ausgeführt
	 */
	private void doPreCreateTasks() {
	}

	/**
	 * Wird nach dem allerersten createTables ausgeführt
	 */
	private void doPostCreateTasks() {
	}

	/**
	 * Initialiert entweder eine neue Postgres-Datenbank oder nutzt eine bereits vorhandene
	 * 
	 * @return {@link PostgresDatabase}
	 * @throws DatabaseException
	 *             Fehler bei Aktuallisierung, Extrahierung oder Erzeugung der Datenbank
	 */
	private PostgresDatabase initPostgresDatabase() throws DatabaseException {
		// Entwicklungsumgebung

		if (Environment.IS_DEVELOPMENT_ENVIRONMENT) {
			// On one particular development host, fixed binaries and cluster paths are used with
			// the version set to 12.2.0, and all discovery below is skipped; other development
			// hosts fall through to the normal path.
			try {
				if ("devhost.example".equals(Utils.getLocalHostName())) {
					final Path binariesPath = Paths.get("/usr/lib/postgresql/12");
					final Path clusterPath = serverContext.getRepositoryPath().resolve("db").resolve("postgres").resolve("11");
					final Version v = new Version(12, 2, 0);
					final PostgresDatabase pgDatabase = new PostgresDatabase(v, binariesPath);
					// Creates the cluster only when its directory is missing, otherwise it
					// attaches to the existing one.
					if (!Files.exists(clusterPath)) {
						LOG.warn(String.format("Entwicklungsumgebung: Erstelle neuen Cluster in %s", clusterPath.toAbsolutePath().toString()));
						pgDatabase.createNewCluster(clusterPath);
					} else
						pgDatabase.setClusterPath(clusterPath);
					return pgDatabase;
				}
			} catch (final UnknownHostException e) {
				throw new DatabaseException("Entwicklungsumgebung: Konnte den Hostnamen nicht ermitteln", e);
			}
		}

		// The bin and data paths the DMS engine reports decide where binaries and clusters live.
		final DMSEngine dmsEngine = serverContext.getDmsEngine();
		Path pgClustersBase = null;
		Path pgBinariesBase = null;
		// When isACUEnvironment() is true, clusters go under the data path and binaries under the
		// bin path, each at db/postgres; otherwise both live under getCpsBasePath(), at
		// db/data/postgres and db/program/postgres.
		if (dmsEngine.isACUEnvironment()) {
			// ACU Umgebung
			pgClustersBase = dmsEngine.getDatenPath().resolve("db").resolve("postgres");
			pgBinariesBase = dmsEngine.getDmsBinPath().resolve("db").resolve("postgres");
		} else {
			// CPS Umgebung
			final Path cpsRoot = dmsEngine.getCpsBasePath();
			pgClustersBase = cpsRoot.resolve("db").resolve("data").resolve("postgres");
			pgBinariesBase = cpsRoot.resolve("db").resolve("program").resolve("postgres");
		}

		// Cluster Überschreibung
		final String clusterPathOverride = serverContext.getServerProperties().getString("db.cluster-path");
		// db.cluster-path only replaces the cluster base; the binaries base stays where the
		// environment puts it.
		if (clusterPathOverride != null) {
			LOG.warn("Verwende explizit eingestellten Cluster-Pfad: " + clusterPathOverride);
			pgClustersBase = Paths.get(clusterPathOverride);
		}

		Path pgCurrentClusterPath = null;
		Version pgCurrentClusterVersion = null;
		final List<PostgresDatabase> pgLocalInstallations = new ArrayList<>();

		try {
			// createDirectories does nothing for existing directories, so these calls only matter
			// on a first start.
			Files.createDirectories(pgClustersBase);
			Files.createDirectories(pgBinariesBase);
		} catch (final IOException createDirectoriesException) {
			throw new DatabaseException("Fehler bei der Erstellung der Basisverzeichnisse");
		}

		// Binariespfad durchsuchen und vergleichen mit ausgelieferter Version
		try (Stream<Path> paths = Files.list(pgBinariesBase);)
		{
			// Collects the binary directories named like versions, such as "16.1" or "16.1.3",
			// sorted in ascending Version order, so the last entry is the newest; names such as
			// "pgsql-16.1" do not match the pattern and are ignored.
			paths.filter(dir -> Files.isDirectory(dir))
					// Verzeichnisse filtern, deren Namen ungefähr aussehen wie unser PostgreSQL Pfad
					.filter(p -> DefaultDatabaseEngine.PostgreSQLDirectoryNamePattern.matcher(p.getFileName().toString()).matches()).sorted((p1, p2) -> {
						final Version p1Version = Version.parseString(p1.getFileName().toString());
						final Version p2Version = Version.parseString(p2.getFileName().toString());

						return p1Version.compareTo(p2Version);
					})
					// Übernehme jeden der übergebenen Pfade als PostgreSQL Installation
					.forEach(p -> {
						// A directory that fails to load as an installation is logged and skipped,
						// so the list can be shorter than the matching directories.
						try {
							final PostgresDatabase pgSql = new PostgresDatabase(Version.parseString(p.getFileName().toString()), p);
							pgLocalInstallations.add(pgSql);
							LOG.debug("Lokale PostgreSQL-Datenbank in Version " + pgSql.getVersion() + " erkannt");
						} catch (final DatabaseException | VersionFormatException installException) {
							LOG.error("Fehler beim Hinzufügen der Datenbank in unsere Liste", installException);
						}
					});
		} catch (final IOException e) {
			throw new DatabaseException("Fehler bei der Überprüfung der Datenbank-Cluster", e);
		}

		// Prüfe ggf ob Update auf ausgelieferte Version durchzuführen ist
		try {
			// The bundled version comes from the root directory name inside pgsql.7z.
			final Version distributedVersion = getDistributedPostgreSQLVersion();

			// Durchsuche Installationen nach der Datenbank mit der gleichen MajorVersion
			final List<PostgresDatabase> sameMajorVersion = new ArrayList<PostgresDatabase>();
			// Only installations with the same major version as the bundle count for the decision
			// below.
			for (final PostgresDatabase pg : pgLocalInstallations)
				if (pg.getVersion().getMajor() == distributedVersion.getMajor())
					sameMajorVersion.add(pg);

			boolean install = true;

			// The bundle is installed unless a local installation of the same major is equal or
			// newer: bundled 16.4 with local 16.2 installs, local 16.4 or 16.5 skips, and a local
			// 15.x alone installs.
			if (sameMajorVersion.size() > 0)
				matchFound: for (final PostgresDatabase pg : sameMajorVersion)
					if (!distributedVersion.isNewer(pg.getVersion())) {
						install = false; // Es gibt die gleiche Version oder neuere Version
						break matchFound;
					}

			// Installiere neue Datenbank
			if (install) {
				LOG.info(String.format("Ausgelieferte PostgreSQL-Datenbank in Version %s ist neuer und wird jetzt entpackt", distributedVersion.toString()));
				// Name des Zielverzeichnis bestimmen
				Path target = null;

				// A revision of 0 gives a two-part name, "16.4", otherwise "16.4.1", so the new
				// directory matches PostgreSQLDirectoryNamePattern on later scans.
				if (distributedVersion.getRevision() != 0)
					target = pgBinariesBase
							.resolve(String.format("%d.%d.%d", distributedVersion.getMajor(), distributedVersion.getMinor(), distributedVersion.getRevision()));
				else
					target = pgBinariesBase.resolve(String.format("%d.%d", distributedVersion.getMajor(), distributedVersion.getMinor()));

				// Finde PostgreSQL-Archiv, entpacke es und erzeuge eine neue Datenbank-Instanz
				extractDistributedPostgreSQLArchiveFile(target);
				// The fresh installation is appended to the list so that it can be chosen below
				// without scanning again.
				final PostgresDatabase pgSql = new PostgresDatabase(distributedVersion, target);
				pgLocalInstallations.add(pgSql);
			}
		} catch (final IOException | InterruptedException e) {
			// A missing or broken archive, or a failed extraction, is only logged; startup
			// continues with the installations already present.
			LOG.error("Fehler bei der Überprüfung oder Aktualisierung der mitgelieferten Datenbankversion", e);
		}

		// Prüfe ob Datenbank angelegt werden muss
		try (Stream<Path> paths = Files.list(pgClustersBase);)
		{
			// A cluster directory is named by its major version with exactly two digits, for
			// example "16"; other names, including one-digit ones, are ignored.
			final List<Path> clusters = paths.filter(dir -> Files.isDirectory(dir)).filter(p -> p.getFileName().toString().matches("^\\d{2}$")).collect(Collectors.toList());

			// Mehrere Cluster sind nicht eindeutig
			if (clusters.size() > 1)
				throw new DatabaseException("Mehrdeutige Cluster-Verzeichnisse");

			// Setze bereits vorhandenen Cluster als aktuellen Cluster
			if (clusters.size() == 1) {
				pgCurrentClusterPath = clusters.get(0);
				// Only the major version is known from the name, so minor and revision are set to
				// 0.
				pgCurrentClusterVersion = new Version(Integer.parseInt(pgCurrentClusterPath.getFileName().toString()), 0, 0);
			}
		} catch (final IOException e1) {
			throw new DatabaseException("Fehler bei der Überprüfung der Datenbank-Cluster");
		}

		PostgresDatabase databaseToStart = null;
		// For an existing cluster the newest installation with its major is used: cluster "15"
		// with installations 15.3, 15.6 and 16.2 picks 15.6.
		if (pgCurrentClusterPath != null) {
			// Durchsuche Installationen nach der Datenbank mit der gleichen MajorVersion
			final List<PostgresDatabase> sameMajorVersion = new ArrayList<PostgresDatabase>();
			for (final PostgresDatabase pg : pgLocalInstallations)
				if (pg.getVersion().getMajor() == pgCurrentClusterVersion.getMajor())
					sameMajorVersion.add(pg);

			// A cluster without binaries of its major cannot be started, so startup fails.
			if (sameMajorVersion.size() == 0)
				throw new DatabaseException("Zum gefundenen Datenbank-Cluster konnten keine passenden Binaries geunfden werden");

			// Suche die neueste Datenbankversion/instanz raus
			PostgresDatabase newestVersion = null;
			for (final PostgresDatabase pg : sameMajorVersion)
				if (newestVersion == null)
					newestVersion = pg;
				else if (newestVersion.getVersion().isOlder(pg.getVersion()))
					newestVersion = pg;

			// The chosen installation is pointed at the existing cluster instead of creating a new
			// one.
			newestVersion.setClusterPath(pgCurrentClusterPath);
			databaseToStart = newestVersion;
		} else {
			// Without a cluster a new one is created, which is what a fresh installation does on
			// its first start.
			LOG.warn("Anlage eines neuen leeren Datenbank-Clusters. Sollte es sich um eine Neuinstallation handeln, ist dies das erwartete Ereignis.");
			if (pgLocalInstallations.size() == 0)
				throw new DatabaseException("Es steht keine Datenbank zur Verfügung um einen neuen Cluster anzulegen");

			// Zur Erzeugung wird die letzte Installation der Liste verwendet
			final PostgresDatabase database = pgLocalInstallations.get(pgLocalInstallations.size() - 1);
			// The new cluster directory is named by the major version, for example <base>/16, so
			// it matches the two-digit pattern on later starts.
			final Path clusterPath = pgClustersBase.resolve(String.valueOf(database.getVersion().getMajor()));
			database.createNewCluster(clusterPath);
			databaseToStart = database;
			LOG.warn("Anlage eines neuen Datenbank-Clusters abgeschlossen");
		}

		// pgLocalInstallations ist nach Version sortiert. Damit steht die neueste Version ganz hinten
		final PostgresDatabase newestDatabase = pgLocalInstallations.get(pgLocalInstallations.size() - 1);

		// Migrates only when the newest installation has a higher major than the chosen one, for
		// example cluster 15 on 15.6 with 16.2 available: the data moves to a new cluster
		// directory "16" and 16.2 is started. A newer version within the same major only logs a
		// warning.
		if (newestDatabase.getVersion().isNewer(databaseToStart.getVersion())) // Migration auf eine neuere PostgreSQL-Version
			if (newestDatabase.getVersion().getMajor() > databaseToStart.getVersion().getMajor()) {
				LOG.info(String.format("Es gibt eine neuere Datenbankversion. Die bisherige Version %s wird nach %s migriert", databaseToStart.getVersion(),
						newestDatabase.getVersion()));
				// Setze die neue Version als zu startende Version
				final Path newClusterPath = pgClustersBase.resolve(String.valueOf(newestDatabase.getVersion().getMajor()));
				try {
					// A failed migration is logged and the old installation and cluster stay in
					// use.
					newestDatabase.migrateFrom(databaseToStart, newClusterPath, true);
					databaseToStart = newestDatabase;
					LOG.info(String.format("Migration auf Version %s erfolgreich abgeschlossen", databaseToStart.getVersion()));
				} catch (final DatabaseException e) {
					LOG.error("Die Migration auf eine neuere Version schlug fehl. Es wird weiterhin die alte Datenbank verwendet", e);
				}
			} else
				LOG.warn(
						"Meine Annahme das in pgLocalInstallations an letzter Stelle stets die neueste Version liegt und diese eine neuere Major-Version als 'databaseToStart' aufweisen müsste, scheint nicht korrekt zu sein!");
		return databaseToStart;
	}

	/**
	 * Entpacke die ausgelieferte PostgreSQL-Datenbank in das übergebene Zielverzeichnis
	 * 
	 * @param target
	 *            Zielverzeichnis zu dem die PostgreSQL-Archivdatei entpackt wird
	 * @throws IOException
	 *             Fehler beim Schreiben der Daten ins Dateisystem
	 * @throws InterruptedException
	 *             Bei Unterbrechung des Entpackens
	 */
	private void extractDistributedPostgreSQLArchiveFile(final Path target) throws IOException, InterruptedException {
		// The root directory name of the archive, for example pgsql-16.4, has to be checked before
		// anything is written.
		final String rootName = getFirstFileNameOfDistributedPostgreSQLArchiveFile();

		if (!rootName.startsWith("pgsql-"))
			throw new IOException(
					"Fehler beim Entpacken der ausgelieferten Datenbank: Die ausgelieferte Archivdatei fängt nicht mit dem Ordner 'pgsql-<version>' an");

		// Extraction goes to a sibling directory named after the archive root and is only renamed
		// to the version name afterwards; that temporary name does not match
		// PostgreSQLDirectoryNamePattern, so a half-extracted tree is never picked up as an
		// installation.
		final Path tmpTarget = target.getParent().resolve(rootName);

		// A leftover from an earlier interrupted run is removed first so the extraction starts in
		// an empty place.
		if (Files.exists(tmpTarget)) {
			LOG.warn("Es scheint schon einmal versucht worden zu sein dieses Archiv zu entpacken. Bereinige temporäre Dateien");
			FileUtils.deleteDirectory(tmpTarget.toFile());
		}

		// Entpacke die Datenbank in das Zielverzeichnis
		Utils.extract7zArchive(getDistributedPostgreSQLArchiveFile(), tmpTarget.getParent());

		// Benenne die neue Datenbank vom tmpTarget in den Zielnamen um
		Utils.moveFile(tmpTarget, target, StandardCopyOption.ATOMIC_MOVE);
	}

	/**
	 * Ermittelt den Namen des ersten Eintrags in der ausgelieferten PostgreSQL-Datenbank. Üblicherweise der Root-Eintrag/Ordnername aus der Archivdatei
	 * 
	 * @return Root-Eintrag/Ordnername
	 * @throws IOException
	 */
	private String getFirstFileNameOfDistributedPostgreSQLArchiveFile() throws IOException {
		// The archive is opened again on every call, once for the version check and once more
		// before extracting.
		final Path pgsqlArchive = getDistributedPostgreSQLArchiveFile();

		if (!Files.isRegularFile(pgsqlArchive))
			throw new IOException("Die Archivdatei " + pgsqlArchive.toString() + " konnte nicht gefunden werden");

		// The archive is closed by try-with-resources after reading only its first entry.
		try (SevenZFile sevenZFile = SevenZFile.builder().setFile(pgsqlArchive.toFile()).get();) {
			// Extrahiere und übernehme Version aus den ersten Eintrag (das pgsql-x.x.x) Verzeichnis
			final SevenZArchiveEntry entry = sevenZFile.getNextEntry();
			// An archive without entries, or one whose first entry is a file, is rejected as
			// unknown.
			if (entry != null) {
				if (!entry.isDirectory())
					throw new IOException("Unbekannte Archivdatei: Der Root-Eintrag ist kein Verzeichnis");
				return entry.getName();
			} else
				throw new IOException("Unbekannte Archivdatei: Kein Root-Eintrag gefunden");
		}
	}

	/**
	 * Ermittelt die PostgreSQL-Version aus Datenbankarchiv der Komponente
	 * 
	 * @return ermittelte Version aus Archivdatei
	 * @throws IOException
	 *             Dateinanme passt nicht
	 */
	private Version getDistributedPostgreSQLVersion() throws IOException {
		// The whole root name has to match: "pgsql-16.4" gives 16.4, "pgsql-16.4.1" gives 16.4.1,
		// anything else throws IOException.
		final String rootName = getFirstFileNameOfDistributedPostgreSQLArchiveFile();
		// Übernehme Version aus Pfaddnamen der ersten Datei=Ordner
		final Matcher m = PostgreSQLArchivDirectoryNamePattern.matcher(rootName);
		if (m.matches())
			return Version.parseString(m.group(1));
		else
			throw new IOException("Unbekannte Archivdatei: Kein 'pgsql-<version>' Eintrag gefunden");
	}

	/**
	 * Liefert den Pfad zum ausgelieferten PostgreSQL-Datenbankarchiv zurück
	 * 
	 * @return Komplette Pfadangabe zum Archiv
	 */
	private Path getDistributedPostgreSQLArchiveFile() {
		// pgsql.7z is expected in the server base directory; in development a path relative to the
		// working directory is used instead.
		Path pgsqlArchive = serverContext.getBaseDir().toPath().resolve("pgsql.7z");

		if (Environment.IS_DEVELOPMENT_ENVIRONMENT)
			pgsqlArchive = Paths.get("../server_api/package/pgsql.7z");

		return pgsqlArchive;
	}

	/**
	 * Dynamisches hinzufügen von PridaNex-Klassen
	 */
	private void addCoreHibernateClasses() {
		// Only the core entity is added here; further classes arrive through
		// addHibernateAnnotatedClass once the engine is INITIALIZED.
		hibernateConfiguration.addAnnotatedClass(StaticdataCountry.class);
	}

	/**
	 * Konfiguriert den Connection-Pool anhand der Datenbankkonfiguration
	 * 
	 * @param databaseConfig
	 *            Datenbankkonfiguration
	 * @throws EngineException
	 *             Falls die Parameter nicht vollständig sind
	 * @throws HikariPool.PoolInitializationException
	 *             Falls die Datenbank nicht (mehr) verfügbar ist
	 */
	private void configureConnectionPool(final DatabaseConfiguration databaseConfig) throws EngineException, HikariPool.PoolInitializationException {
		// The HikariDataSource constructor at the end opens connections at once, so an unreachable
		// database surfaces here as PoolInitializationException, which initEngine catches to
		// retry.
		LOG.debug("Konfiguiere Connection-Pool");
		final ServerProperties settings = serverContext.getServerProperties();

		// Parameter Syntaxcheck
		String host = databaseConfig.getHost();
		// A {WORKDIR} token in the host is replaced with the absolute server work path.
		if (host.contains("{WORKDIR}"))
			host = host.replace("{WORKDIR}", serverContext.getServerProperties().getServerWorkPath().getAbsolutePath());
		final String port = databaseConfig.getPort();
		final String user = databaseConfig.getUser();
		String pass = databaseConfig.getPass();
		final String database = databaseConfig.getDatabase();
		final String driverClass = databaseConfig.getDriverClass();
		final String driverUrl = databaseConfig.getDriverUrl();
		// Host, user, driver class and driver URL are required; a null password becomes an empty
		// string, and a null port is simply left out of the URL.
		if (host == null || user == null || driverClass == null || driverUrl == null)
			throw new EngineException("Das Datenbanksystem wurde nicht richtig konfiguriert! Nicht alle Parameter wurden angegeben.");
		if (pass == null)
			pass = "";

		// The URL is put together as driverUrl://host[:port]/database; for example jdbc:postgresql,
		// localhost, 5432, dms gives jdbc:postgresql://localhost:5432/dms.
		final StringBuilder jdbcDriverUrl = new StringBuilder(driverUrl).append("://").append(host);
		if (port != null)
			jdbcDriverUrl.append(':').append(port);
		jdbcDriverUrl.append('/').append(database);

		// Connection-Pool konfigurieren
		config = new HikariConfig();
		config.setJdbcUrl(jdbcDriverUrl.toString());
		config.setUsername(user);
		config.setPassword(pass);
		// The data-source properties ask the driver to cache up to 250 prepared statements with
		// SQL of up to 2048 characters.
		config.addDataSourceProperty("cachePrepStmts", "true");
		config.addDataSourceProperty("prepStmtCacheSize", "250");
		config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
		// Pooled connections start without autocommit, so every caller has to commit or roll back;
		// getConnection enforces this again on each borrow.
		config.setAutoCommit(false);

		// Maximum lifetime and pool size come from the db.proxool.* properties; HikariConfig
		// treats the lifetime value as milliseconds.
		config.setMaxLifetime(settings.getLong("db.proxool.maximum-active-time"));
		config.setMaximumPoolSize(settings.getInteger("db.proxool.maximum_connection_count"));

		// A borrow waits up to one minute, a connection held longer than five minutes is reported
		// as a leak, and the initial connection attempt gives up after 30 seconds.
		config.setConnectionTimeout(TimeUnit.MINUTES.toMillis(1));
		// Leck erkennung
		config.setLeakDetectionThreshold(TimeUnit.MINUTES.toMillis(5));
		// Timeout, falls nicht zeitig initialisiert werden kann
		config.setInitializationFailTimeout(TimeUnit.SECONDS.toMillis(30));

		// Each call creates a new pool; ds is only assigned when construction succeeds.
		ds = new HikariDataSource(config);
	}

	/**
	 * Hibernate-Konfiguration neu erzeugen und konfigurieren
	 * 
	 * @throws EngineException
	 */
	private void configureHibernate() throws EngineException {
		// Builds a new Configuration, which drops every annotated class added before, so
		// initEngine calls addCoreHibernateClasses right after this.
		LOG.debug("Konfiguiere Hibernate");

		// Konfiguriere Hibernate
		hibernateProperties = new Properties();
		// Second-level and query caching run through JCache with the Ehcache provider, and missing
		// cache regions are created on demand.
		hibernateProperties.setProperty("hibernate.cache.region.factory_class", JCacheRegionFactory.class.getCanonicalName());
		hibernateProperties.setProperty("hibernate.cache.use_second_level_cache", "true");
		// Hibernate never changes the schema; tables come only from the SQL scripts in
		// checkCoreTables.
		hibernateProperties.setProperty("hibernate.hbm2ddl.auto", Action.NONE.getExternalHbm2ddlName());
		hibernateProperties.setProperty("hibernate.javax.cache.provider", "org.ehcache.jsr107.EhcacheCachingProvider");
		hibernateProperties.setProperty("hibernate.javax.cache.missing_cache_strategy", "create");
		hibernateProperties.setProperty("hibernate.cache.use_query_cache", "true");
		// The thread-bound context is what getHibernateSession returns through getCurrentSession.
		hibernateProperties.setProperty("hibernate.current_session_context_class", "thread");
		// Hibernate gets its connections through HibernateConnectionProvider, which the
		// constructor bound to this engine.
		hibernateProperties.setProperty("hibernate.connection.provider_class", HibernateConnectionProvider.class.getCanonicalName());

		hibernateConfiguration = new Configuration();
		hibernateConfiguration.setProperties(hibernateProperties);
		// The interceptor instance is kept across rebuilt factories, so listeners added through
		// addJPAEventListener apply to all sessions.
		hibernateConfiguration.setInterceptor(eventInterceptor);
	}

	@Override
	public DatabaseDialect getDatabaseDialect() {
		// The dialect is only available once initEngine has built databaseConfiguration.
		return databaseConfiguration.getDatabaseDialect();
	}

	@Override
	public DatabaseConfig getDatabaseConfig() {
		// Null selects the global entry stored under "".
		return getDatabaseConfig(null);
	}

	@Override
	public DatabaseConfig getDatabaseConfig(String moduleName) {
		if (moduleName == null)
			moduleName = "";
		// The same DatabaseConfig instance is returned for each module name once it has been
		// created.
		DatabaseConfig config = databaseConfigs.get(moduleName);
		if (config == null) {
			config = new DatabaseConfig(this, moduleName);
			databaseConfigs.put(moduleName, config);
		}
		return config;
	}

	@Override
	public Config getDatabaseConfig(final String module, final Interface iface, final Short companyCode) {
		// Unlike the module-only overload, this creates a new, uncached config object on every
		// call.
		return new StringBasedConfig(new DatabaseServerStringConfigPropertyProvider(this, module, iface, companyCode));
	}

	@Override
	public DatabaseJSONObject getDatabaseDatabaseJSONObject(final String propertyKey) throws JSONException {
		return getDatabaseDatabaseJSONObject(null, propertyKey);
	}

	@Override
	public DatabaseJSONObject getDatabaseDatabaseJSONObject(String moduleName, final String propertyKey) throws JSONException {
		if (moduleName == null)
			moduleName = "";
		try {
			// A null module means the global entry ""; SQLException from loading is reported as
			// JSONException.
			return new DatabaseJSONObject(this, moduleName, propertyKey);
		} catch (final SQLException e) {
			throw new JSONException("Fehler bei der Datenbankabfrage", e);
		}
	}

	/**
	 * Wird täglich ausgeführt
	 */
	@Override
	public void cleanupDaily() {
		// Löscht die 'file_data's anhand der 'auto_delete_time' aus der 'file_header'
		LOG.info("Starte Bereinigung der Tabelle file_header/file_data");
		// Both deletes run on one connection and are committed together; a failure in either
		// leaves both uncommitted and is only logged.
		try (Connection c = getConnection();)
		{
			try (Statement stmt = c.createStatement();)
			{
				final StopWatch watch = new StopWatch();
				watch.start();
				// Removes file_data rows referenced by create_file_data_id from headers whose
				// auto_delete_time has passed; the file_header rows themselves stay.
				final int deletedRows = stmt
						.executeUpdate("DELETE FROM file_data WHERE id IN (SELECT create_file_data_id FROM file_header WHERE auto_delete_time IS NOT NULL AND auto_delete_time < NOW())");
				// The count and the elapsed time are only logged when rows were actually deleted.
				if (deletedRows > 0) {
					watch.stop();
					LOG.info("Es wurden %d Dateien aus der Datenbank entfernt. Laufzeit: %s".formatted(deletedRows, watch.formatTime()));
				}
			}
			try (Statement stmt = c.createStatement();)
			{
				// Removes tags that no file_metadata_tag_file_metadata row refers to any more.
				final int deletedRows = stmt
						.executeUpdate("DELETE FROM file_metadata_tag WHERE id NOT IN (SELECT file_metadata_tag_id FROM file_metadata_tag_file_metadata GROUP BY file_metadata_tag_id)");
				if (deletedRows > 0)
					LOG.info("Es wurden " + deletedRows + " nicht mehr verwendete Tags aus der Datenbank entfernt");
			}
			// A single commit covers both deletions.
			c.commit();
		} catch (final SQLException e) {
			LOG.error("Probleme beim Bereinigen der Datenbank-Dateien", e);
		}
	}

	@Override
	public void shutdownEngine() {
		// Nothing is stopped when isMinimalEngineState(INITIALIZED) is false, so a failed or
		// never-initialized engine returns here.
		if (!isMinimalEngineState(EngineState.INITIALIZED))
			return;

		// The thread is recorded before the state becomes STOPPING, so isDatabaseAvailable keeps
		// answering true for it while the mirror engine shuts down.
		shutdownThread = Thread.currentThread();
		setEngineState(EngineState.STOPPING);

		// The mirror engine stops first, while the pool is still open.
		dmsMirrorEngine.shutdownEngine();

		// Daily-Listener abmelden
		serverContext.getCleanupContext().removeDailyCleanupListener(this);

		// The pool is closed before the managed instance stops, so no pooled connection is left
		// open against the stopping server.
		ds.close();
		// Beende Servereigene Datenbank
		if (managedDatabase != null)
			try {
				// Only a managed instance is stopped; an external server is left running, and a
				// stop failure is only logged.
				managedDatabase.stopInstance();
			} catch (final DatabaseException e) {
				LOG.error("Fehler beim Beenden der Datenbankinstanz", e);
			}
		// STOPPED is set even when stopping the instance failed.
		setEngineState(EngineState.STOPPED);
	}

	@Override
	public String getEngineName() {
		return "Database Engine";
	}

	@Override
	public void startEngine() throws EngineException, StateException {
		// Wöchentliches Backup und tägliche Bereinigung registrieren
		serverContext.getCronEngine().addStaticQuarzJob(new DatabaseBackupJob(), StaticCronTaskIntervall.WEEKLY);
		// Registers the weekly backup job and this engine as a daily cleanup listener;
		// shutdownEngine removes the listener again.
		serverContext.getCleanupContext().addDailyCleanupListener(this);

		// STARTED is the only state in which checkEngineIsRunning lets the property methods
		// through.
		setEngineState(EngineState.STARTED);
		// The mirror engine only starts when its flag is set, matching the condition under which
		// initEngine initialized it.
		if (serverContext.getServerConfig().getBoolean("db.mirrorengine.enabled"))
			dmsMirrorEngine.startEngine();
	}

	@Override
	public synchronized void addHibernateAnnotatedClass(final Class<?> newClass) {
		// Classes can be added in INITIALIZED or STARTED. Setting the dirty flag makes the next
		// session request rebuild the factory with the new class; sessions already open keep the
		// old factory.
		if (currentEngineState != EngineState.INITIALIZED && currentEngineState != EngineState.STARTED)
			throw new RuntimeException("Die Datenbankverbindung ist nicht aktiviert");

		hibernateConfiguration.addAnnotatedClass(newClass);
		hibernateSessionFactoryDirty = true;
	}

	@Override
	public synchronized void addHibernateAnnotatedClasses(final Class<?>[] newClasses) {
		// The same state check as the single-class overload, with one rebuild for the whole array.
		if (currentEngineState != EngineState.INITIALIZED && currentEngineState != EngineState.STARTED)
			throw new RuntimeException("Die Datenbankverbindung ist nicht aktiviert");
		for (final Class<?> annotatedClass : newClasses)
			hibernateConfiguration.addAnnotatedClass(annotatedClass);
		hibernateSessionFactoryDirty = true;
	}

	@Override
	public void addJPAEventListener(final Class<? extends MonitorEntity<?>> clazz, final JPAEventListener listener) {
		// Listeners are kept by the shared interceptor, so they take effect without rebuilding the
		// session factory.
		eventInterceptor.addJPAEventListener(clazz, listener);
	}

	@Override
	public void removeJPAEventListener(final Class<? extends MonitorEntity<?>> clazz, final JPAEventListener listener) {
		eventInterceptor.removeJPAEventListener(clazz, listener);
	}

	@Override
	public synchronized DAOFactory getDaoFactory() {
		// Synchronized so that concurrent first calls still share one DAO factory instance.
		if (daoFactory == null)
			daoFactory = new DAOFactoryImpl(this);
		return daoFactory;
	}

	@Override
	public DMSMirrorEngine getDmsMirrorEngine() {
		return dmsMirrorEngine;
	}

	private SessionFactory getHibernateSessionFactory() {
		// Rebuilds with a new service registry from the stored properties when classes were added;
		// the three synchronized session methods are its only callers, so the rebuild runs under
		// the engine's lock.
		if (hibernateSessionFactoryDirty) {
			final StandardServiceRegistry serviceRegistry = new StandardServiceRegistryBuilder().applySettings(hibernateProperties).build();
			hibernateSessionFactory = hibernateConfiguration.buildSessionFactory(serviceRegistry);
			hibernateSessionFactoryDirty = false;
		}
		return hibernateSessionFactory;
	}

	@Override
	public synchronized Session getHibernateSession() {
		// Returns the thread-bound session; with the thread context Hibernate ends it on commit or
		// rollback of its transaction.
		return getHibernateSessionFactory().getCurrentSession();
	}

	private synchronized Session openHibernateSession() {
		// Opens an independent session that the caller has to close, as findCountryByISOCode does
		// through try-with-resources.
		return getHibernateSessionFactory().openSession();
	}

	@Override
	public synchronized StatelessSession getHibernateStatelessSession() {
		// Each call opens a new stateless session that the caller has to close.
		return getHibernateSessionFactory().openStatelessSession();
	}

	@Override
	public Connection getConnection() throws SQLException {
		// Autocommit is switched off again on every borrowed connection, so the caller owns commit
		// or rollback and has to close it, for example through commitAndCloseResources.
		Connection c = ds.getConnection();
		c.setAutoCommit(false);
		return c;
	}

	/**
	 * Gibt zurück ob die Datenbank Dienste verfügbar sind
	 * 
	 * @return true wenn die Dienste verfügbar sind.
	 */
	@Override
	public boolean isDatabaseAvailable() {
		// EngineState ordinals 2 through 4 inclusive count as available; any other state is
		// unavailable, except STOPPING for the thread running shutdownEngine.
		if (currentEngineState.ordinal() >= 2 && currentEngineState.ordinal() <= 4)
			return true;
		else if (currentEngineState == EngineState.STOPPING && Thread.currentThread() == shutdownThread)
			return true; // Der Thread, der das Herunterfahren durchführt, darf die Datenbank weiter nutzen
		return false;
	}

	/**
	 * Prüft ob die Datenbankverbindung zum Mirror besteht (für die Query)
	 * 
	 * @return TRUE, wenn der Mirror geschrieben werden kann
	 */
	@Override
	public boolean isDMSMirrorServerAvailable() {
		// Availability is decided by the mirror engine, not by this engine's state.
		return dmsMirrorEngine.isMirrorAvailable();
	}

	/**
	 * Ermittelt die Version des Datenbanksystems
	 * 
	 * @return Versionsangabe oder null, falls sie nicht ermittelt werden konnte
	 */
	@Override
	public String getDatabaseVersion() {
		// Returns null when the query fails or the dialect is unknown; resources are closed
		// quietly in finally.
		Connection c = null;
		ResultSet rs = null;
		String version = null;
		try {
			c = getConnection();
			final Matcher m;
			switch (databaseConfiguration.getDatabaseDialect()) {
			case POSTGRESQL:
				// PostgreSQL answers with a text such as "PostgreSQL 16.4 on x86_64-pc-linux-gnu,
				// compiled by …"; the pattern keeps just "16.4".
				rs = c.createStatement().executeQuery("select version()");
				rs.next();
				version = rs.getString(1);
				m = PostgreSQLVersionPattern.matcher(version);
				// When the pattern does not match, the full version() text is returned unchanged.
				if (m.matches())
					version = m.group(1);
				break;
			default:
				// Only PostgreSQL is queried; other dialects give null.
				version = null;
				break;
			}
		} catch (final SQLException e) {
			LOG.error("Fehler bei der Versionsabfrage der Datenbank", e);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (final SQLException e1) {
				}
			if (c != null)
				try {
					c.close();
				} catch (final SQLException e) {
				}
		}
		return version;
	}

	@Override
	public void closeResources(final Object... resources) {
		_internalCloseResources(0, resources);
	}

	@Override
	public void commitAndCloseResources(final Object... resources) {
		_internalCloseResources(1, resources);
	}

	@Override
	public void rollbackAndCloseResources(final Object... resources) {
		_internalCloseResources(2, resources);
	}

	private void _internalCloseResources(final int commitRollbackFlag, final Object... resources) {
		// 0 only closes, 1 commits then closes, and 2 rolls back then closes. Connections that are
		// already closed are skipped, and connection errors are logged.
		if (commitRollbackFlag < 0 || commitRollbackFlag > 2)
			throw new IllegalArgumentException("commitRollbackFlag darf nur 0, 1 oder 2 sein. Es ist jedoch " + commitRollbackFlag);
		// Resources are handled in argument order, so callers pass ResultSet, statement and
		// connection in that order to close children first; null entries and objects of other
		// types are skipped.
		for (final Object object : resources)
			if (object != null)
				if (object instanceof Connection) {
					final Connection con = (Connection) object;
					try {
						// An already closed connection is skipped, so passing the same connection
						// twice is harmless.
						if (!con.isClosed()) {
							try {
								switch (commitRollbackFlag) {
								case 1:
									con.commit();
									break;
								case 2:
									con.rollback();
									break;
								}
							} finally {
								// The connection is closed even if commit or rollback fails.
								con.close();
							}
						}
					} catch (final SQLException e) {
						LOG.error("Fehler beim Abschließen der Datenbankverbindung", e);
					}
				} else if (object instanceof PreparedStatement) {
					// Close errors on statements and result sets are ignored because only the
					// connection error is worth logging.
					final PreparedStatement ps = (PreparedStatement) object;
					try {
						if (!ps.isClosed())
							ps.close();
					} catch (final SQLException e) {
					}
				} else if (object instanceof ResultSet) {
					final ResultSet rs = (ResultSet) object;
					try {
						if (!rs.isClosed())
							rs.close();
					} catch (final SQLException e) {
					}
				}
	}

	@Override
	public int getTablesVersion() {
		// Works out the schema version by probing tables in order: server_property with db_version
		// for plugin '' gives that number, then srv_property the same way, then a log table gives
		// 2, and no such table gives 0.
		try (Connection c = getConnection();) {
			switch (databaseConfiguration.getDatabaseDialect()) {
			case POSTGRESQL:
				// Prüfe auf Existenz der Tabelle server_property
				try (Statement stmt = c.createStatement();)
				{
					final ResultSet rs = stmt.executeQuery(String.format(
							"SELECT 1 FROM information_schema.tables WHERE table_schema = 'public' AND table_name = '%s'", "server_property"));
					// When the table exists but holds no db_version row, the version is unknown
					// and the SQLException becomes a RuntimeException.
					if (rs.next())
						try (Statement stmt2 = c.createStatement();)
					{
							final ResultSet rs2 = stmt2
									.executeQuery(String.format("SELECT property_value FROM %s WHERE property_key = 'db_version' AND plugin = ''", "server_property"));
							// The stored value is parsed as an integer; something like "57a"
							// becomes a RuntimeException through NumberFormatException.
							if (rs2.next())
								return Integer.parseInt(rs2.getString(1));
							else
								throw new SQLException("Die Property 'db_version' existiert nicht!");
					}
				}
				// Prüfe auf Existenz der Tabelle srv_property
				try (Statement stmt = c.createStatement();)
				{
					final ResultSet rs = stmt.executeQuery(String.format(
							"SELECT 1 FROM information_schema.tables WHERE table_schema = 'public' AND table_name = '%s'", "srv_property"));
					// srv_property is only consulted when server_property does not exist.
					if (rs.next())
						try (Statement stmt2 = c.createStatement();)
					{
							final ResultSet rs2 = stmt2
									.executeQuery(String.format("SELECT property_value FROM %s WHERE property_key = 'db_version' AND plugin = ''", "srv_property"));
							if (rs2.next())
								return Integer.parseInt(rs2.getString(1));
							else
								throw new SQLException("Die Property 'db_version' existiert nicht!");
					}
				}
				// Prüfe auf Existenz der Tabelle log
				try (Statement stmt = c.createStatement();)
				{
					// A database that has only the log table is treated as version 2, so the
					// upgrade starts with upgrade_002_003.
					final ResultSet rs = stmt.executeQuery("SELECT 1 FROM information_schema.tables WHERE table_schema = 'public' AND table_name = 'log'");
					if (rs.next())
						return 2;
					else // DB enthält keine Systemtabellen
						return 0;
				}

			default:
				// Other dialects cannot be probed and fail the check.
				throw new SQLException("Unsupported Database Dialect: " + this.getDatabaseDialect());
			}
		} catch (final NumberFormatException e) {
			// Both failures are unchecked, so checkCoreTables does not see them as SQLException.
			throw new RuntimeException("db_version enthält eine ungültige Syntax");
		} catch (final SQLException e) {
			throw new RuntimeException(e);
		}
	}

	private void checkEngineIsRunning() throws DatabaseException {
		// Only STARTED passes: the property methods are unavailable during initEngine, in
		// INITIALIZED and during shutdown.
		if (this.currentEngineState != EngineState.STARTED)
			throw new DatabaseException("DatenbankEngine läuft nicht");
	}

	@Override
	public String getProperty(final String module, final String key) throws DatabaseException {
		// Delegates with default null, so a missing key returns null.
		return getProperty(module, key, null);
	}

	@Override
	public String getProperty(String plugin, final String key, final String defaultValue) throws DatabaseException {
		// A null plugin means the global "" entry, the same one getTablesVersion reads db_version
		// from.
		if (plugin == null)
			plugin = "";
		checkEngineIsRunning();
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			c = getConnection();
			// Only the fixed table name is inserted by formatting; plugin and key are bound as
			// parameters.
			ps = c.prepareStatement(
					String.format("SELECT property_value FROM %s " + "WHERE plugin=? AND property_key=?", "server_property"));
			ps.setString(1, plugin);
			ps.setString(2, key);
			rs = ps.executeQuery();
			// A missing row returns defaultValue, while a row whose value is NULL returns null,
			// not the default.
			if (!rs.next())
				return defaultValue;
			return rs.getString(1);
		} catch (SQLException e) {
			throw new DatabaseException(e);
		} finally {
			// A read only, so the connection is closed without commit.
			closeResources(rs, ps, c);
		}
	}

	@Override
	public synchronized void setProperty(String module, final String key, final String value) throws DatabaseException {
		if (module == null)
			module = "";
		checkEngineIsRunning();
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			c = getConnection();
			boolean exists = false;
			ps = c.prepareStatement(String.format("SELECT 1 FROM %s WHERE plugin=? AND property_key=?", "server_property"));
			ps.setString(1, module);
			ps.setString(2, key);
			rs = ps.executeQuery();
			// An existing row is updated and a missing one inserted; both set lastchange to the
			// database time with NOW().
			exists = rs.next();
			// The select statement is closed before ps is reassigned, so only the write statement
			// is left for finally.
			ps.close();
			rs.close();

			if (exists) {
				ps = c.prepareStatement(
						String.format("UPDATE %s SET property_value=?, lastchange=NOW() WHERE plugin=? AND property_key=?", "server_property"));
				ps.setString(1, value);
				ps.setString(2, module);
				ps.setString(3, key);
			} else {
				ps = c.prepareStatement(
						String.format("INSERT INTO %s (plugin, property_key, property_value, lastchange) VALUES (?,?,?,NOW())", "server_property"));
				ps.setString(1, module);
				ps.setString(2, key);
				ps.setString(3, value);
			}
			ps.executeUpdate();
			ps.close();
			// On failure before this commit nothing is written, and closeResources only closes the
			// connection.
			c.commit();
		} catch (final SQLException e) {
			throw new DatabaseException(e);
		} finally {
			// The ResultSet and statement are closed already; closeResources skips closed objects.
			closeResources(rs, ps, c);
		}
	}

	@Override
	public void deleteProperty(String module, final String key) throws DatabaseException {
		// A null module means the global entry "".
		if (module == null)
			module = "";
		checkEngineIsRunning();
		Connection c = null;
		PreparedStatement ps = null;
		try {
			c = getConnection();
			ps = c.prepareStatement(String.format("DELETE FROM %s WHERE plugin=? AND property_key=?", "server_property"));
			ps.setString(1, module);
			ps.setString(2, key);
			// Deleting a key that does not exist removes zero rows and is not an error.
			ps.executeUpdate();
			c.commit();
		} catch (SQLException e) {
			throw new DatabaseException(e);
		} finally {
			closeResources(ps, c);
		}
	}

	@Override
	public Sequencer getSequencer(final String name) {
		// Each call creates a new DefaultSequencer bound to this engine under the given name.
		return new DefaultSequencer(this, name);
	}

	@Override
	public Sequencer getSequencer(final String name, final int startValue) {
		// Same as above, but a start value is also handed to the sequencer.
		return new DefaultSequencer(this, name, startValue);
	}

	@Override
	public DatabaseConfiguration getDatabaseConfiguration() {
		return databaseConfiguration;
	}

	@Override
	public DatabaseFileServer getFileServer(final String serviceName) {
		// "" selects the default file server in the file context.
		return databaseFileContext.getFileServer(serviceName);
	}

	@Override
	public DatabaseFileServer getFileServer() {
		return getFileServer("");
	}
	
	@Override
	public int getNextSerial(final String name) throws DatabaseException {
		// Creates a fresh sequencer for the name on every call and takes a single value from it.
		return getSequencer(name).nextSequence();
	}
}
