/*
 * Base class for standalone sync drivers that read COBOL files through a remote COBOL server and
 * write entities through Hibernate. Construction stores the remote runtime and builds the session
 * factory, calling the subclass hook addHibernateClasses to register entity mappings. Subclasses
 * then open COBOL files through the open overloads, list companies with getFirmen and get the
 * thread-bound session from getHibernateSession. The ConnectionProvider methods hand out JDBC
 * connections from the test utilities.
 */
package _test.cobol.acudataproxy;

import _test.Utils;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.cobolserver.CobolServer;
import de.pridanex.core.db.HibernateEventInterceptor;
import de.pridanex.core.dms.CobolTypeFormats;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.dms.cobol.acucobol.EntityUtils;
import de.pridanex.core.dms.cobol.acucobol.fd.AEND;
import de.pridanex.core.dms.cobol.acucobol.fd.PPMO;
import de.pridanex.core.dms.cobol.acucobol.io.CobolFileException;
import de.pridanex.core.dms.cobol.acucobol.io.CobolIO;
import de.pridanex.core.dms.cobol.acucobol.io.OpenMode;
import de.pridanex.core.dms.cobol.acucobol.io.StartMode;
import de.pridanex.core.dms.cobol.acucobol.types.CommonFile;
import de.pridanex.core.dms.cobol.acucobol.types.CompanyFile;

import java.io.File;
import java.net.URI;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cache.jcache.internal.JCacheRegionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.tool.schema.Action;
import org.javatuples.Triplet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RemoteCobolFileAndHibernateDriver implements ConnectionProvider {
	
	private static final long serialVersionUID = 1L;
	protected final static Logger LOG = LoggerFactory.getLogger(RemoteCobolFileAndHibernateDriver.class);

	/**
	 * Stays null until configureHibernate runs in the constructor; getHibernateSession depends on
	 * it.
	 */
	private SessionFactory sessionFactory = null;
	
	/**
	 * A single interceptor instance is set on the configuration and so applies to every session of
	 * the factory.
	 */
	HibernateEventInterceptor interceptor = new HibernateEventInterceptor();
	private StandardServiceRegistry serviceRegistry;
	
	protected CobolServer runtime;

	
	/**
	 * configureHibernate runs inside this constructor and calls the abstract addHibernateClasses,
	 * so a subclass implementation runs before the subclass's own fields are initialized and must
	 * not rely on them.
	 */
	public RemoteCobolFileAndHibernateDriver(CobolServer runtime) {
		String log4jLocation = System.getProperty("log4j.configuration");
		if (log4jLocation == null) {
			System.err.println("Es sollte das folgende VM-Argument angegeben werden: -Dlog4j.configuration=file:${resource_loc:/server/src/main/resources/log4j_tests.properties}");
		} else {
			try {
				URI uri = new URI(log4jLocation);
				File f = new File(uri);
				if(!f.exists()) {
					System.err.println("Die log4j Konfiguration wurde nicht gefunden!");
				}
			} catch (Exception e) {
				System.err.println("Die angegebene URI für die log4j Konfiguration ist irgendwie nicht korrekt");
				e.printStackTrace();
			}
		}
		// runtime must be set before any open call; configureHibernate itself does not use it.
		this.runtime = runtime;
		configureHibernate();
	}
	
	protected <E extends CompanyFile> CobolIO<E> open(Class<E> fd, int firma, OpenMode openMode) throws CobolFileException, CobolRuntimeException {
		// Each call creates a new proxy bound to the given company; the caller owns it and closes
		// it, as the try-with-resources blocks do.
		return new RemoteCobolIOProxy<E>(runtime, fd, firma, openMode);
	}
	
	protected <E extends CommonFile> CobolIO<E> open(Class<E> fd, OpenMode openMode) throws CobolFileException, CobolRuntimeException {
		// Files shared by all companies pass -1 as the company number.
		return new RemoteCobolIOProxy<E>(runtime, fd, -1, openMode);
	}
	
	protected void shutdown() {
		LOG.warn("Beende über ein System.exit da ich seit Hibernate 6 nicht weiß wie es besser geht...");
		// Terminates the JVM with status 0, so no code after a call to shutdown runs.
		System.exit(0);
	}
	
	/**
	 * Liest den ersten AEND-Satz ab dem Schlüssel aus Art, Firma und Satz-Key.
	 * @param art AEND-Art
	 * @param firma Firmennummer
	 * @param key Satz-Key
	 * @return Zeitstempel, Bediener und letzte Aktion des Satzes oder null, wenn kein Satz gelesen wurde
	 * @throws CobolRuntimeException 
	 */
	@SuppressWarnings("unused")
	Triplet<LocalDateTime, String, String> readAend(String art, int firma, String key) throws CobolRuntimeException {
		// Positions at the first key not less than (art, firma, key) and reads one record; no
		// equality check follows, so the data can belong to a later key. The company number is
		// narrowed to short for the key field.
		try (CobolIO<AEND> aendIO = this.open(AEND.class, OpenMode.INPUT))
		{
			AEND.PK pk = AEND.PK.BuildKey();
			pk.art.setString(art);
			pk.fn.setShort((short) firma);
			pk.satzKey.setString(key);
			aendIO.start(StartMode.NOT_LESS, pk);
			
			int result = aendIO.read();
			if (result != 0) {
				return null;
			}
			
			AEND aendRecord = aendIO.getRecord();

			return Triplet.with(
					EntityUtils.buildLocalDateTime(LOG, "PREFIX", "AEND-TS-DATE", "AEND-TS-TIME", 
								aendRecord.tsDate.getInt(), CobolTypeFormats.decimalFormat00000000, 
								aendRecord.tsTime.getInt(), CobolTypeFormats.decimalFormat00000000, 
								CobolTypeFormats.dateTimeFormatter_yyyyMMddHHmmssSS),
					aendRecord.bed.getString(),
					aendRecord.letzteAktion.getString());
		}
	}
	
	protected List<Firma> getFirmen() {
		List<Firma> firmen = new ArrayList<Firma>();
		
		// Reads every PPMO record in file order, turning each into a company with number and
		// description; on a COBOL error the companies read so far are returned, so the list may be
		// empty.
		try (CobolIO<PPMO> cobolIO = this.open(PPMO.class, OpenMode.INPUT)) {
			int result;
			while ((result = cobolIO.readNext()) == 0) {
				PPMO record = cobolIO.getRecord();
				Firma firma = new Firma();
				firma.setFirmenNr(record.firma.getShort());
				firma.setBezeichnung(record.anw1.getString());
				firmen.add(firma);
			}
		} catch (CobolRuntimeException e) {
			LOG.error(e.getLocalizedMessage(), e);
		}
		return firmen;
	}
	
	/**
	 * Das wird das Hibernate selbst aufrufen, um eine Verbindung mit der Datenbank zu bekommen
	 */
	@Override
	public Connection getConnection() throws SQLException {
		// Each call opens a new JDBC connection, which closeConnection closes again.
		return _test.Utils.createConnection();
	}

	@Override
	public boolean isUnwrappableAs(Class unwrapType) {
		// No unwrapping is offered: isUnwrappableAs reports false and unwrap returns null for
		// every type.
		return false;
	}

	@Override
	public <T> T unwrap(Class<T> unwrapType) {
		return null;
	}

	@Override
	public void closeConnection(Connection connection) throws SQLException {
		connection.close();
	}

	@Override
	public boolean supportsAggressiveRelease() {
		return false;
	}
	
	protected Session getHibernateSession() {
		// With the thread session context, this returns the session bound to the calling thread
		// and opens one if needed; after commit or rollback that session is closed and the next
		// call yields a fresh one.
		return sessionFactory.getCurrentSession();
	}
	
	protected abstract void addHibernateClasses(Configuration hibernateConfiguration);
	
	private void configureHibernate()
	{
		LOG.debug("Konfiguiere Hibernate");

		Properties hibernateProperties = new Properties();
		// Second-level and query caching go through JCache, with Ehcache chosen as the provider
		// below.
		hibernateProperties.setProperty("hibernate.cache.region.factory_class", JCacheRegionFactory.class.getCanonicalName());
		hibernateProperties.setProperty("hibernate.cache.use_second_level_cache", "true");
		hibernateProperties.setProperty("hibernate.cache.use_query_cache", "true");
		// update makes Hibernate alter the schema to match the registered entities when the
		// factory is built.
		hibernateProperties.setProperty("hibernate.hbm2ddl.auto", Action.UPDATE.getExternalHbm2ddlName());
		hibernateProperties.setProperty("hibernate.current_session_context_class", "thread"); // For getCurrentSession
		// Hibernate creates its own HibernateConnectionProvider instance for connections rather
		// than using this object.
		hibernateProperties.setProperty("hibernate.connection.provider_class", HibernateConnectionProvider.class.getCanonicalName());
		
		hibernateProperties.setProperty("hibernate.javax.cache.provider", "org.ehcache.jsr107.EhcacheCachingProvider");
		
		Configuration hibernateConfiguration = new Configuration();
		hibernateConfiguration.setProperties(hibernateProperties);
		
		// Klassen-Mapping
		addHibernateClasses(hibernateConfiguration);
		hibernateConfiguration.setInterceptor(interceptor);
		
		// The same properties go into the service registry, which supplies the settings the
		// factory is built with.
		serviceRegistry = new StandardServiceRegistryBuilder().applySettings(hibernateProperties).build();
		sessionFactory = hibernateConfiguration.buildSessionFactory(serviceRegistry);
	}
}
