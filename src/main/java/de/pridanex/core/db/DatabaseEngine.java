/*
 * Server-side database engine contract, combining ServerEngine and Database: it registers
 * Hibernate-annotated classes, hands out stateful and stateless Hibernate sessions, reports
 * database and DMS mirror availability, and exposes configuration, versions, DAO factory, managed
 * Postgres database, SQL loading and JPA entity event listeners.
 */
package de.pridanex.core.db;

import de.pridanex.api.db.DatabaseDialect;
import de.pridanex.core.db.dmsmirror.DMSMirrorEngine;
import de.pridanex.core.db.entity.DAOFactory;
import de.pridanex.core.db.entity.StaticdataCountry;
import de.pridanex.core.engine.ServerEngine;
import de.bravania.shared.db.Database;

import java.io.FileNotFoundException;
import java.sql.SQLException;

import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.json.JSONException;

public interface DatabaseEngine extends ServerEngine, Database {

	void addHibernateAnnotatedClass(final Class<?> annotatedClass);

	void addHibernateAnnotatedClasses(final Class<?>[] annotatedClasses);

	Session getHibernateSession();

	StatelessSession getHibernateStatelessSession();

	boolean isDatabaseAvailable();

	boolean isDMSMirrorServerAvailable();

	DatabaseDialect getDatabaseDialect();

	DatabaseJSONObject getDatabaseDatabaseJSONObject(final String propertyKey) throws JSONException;

	/**
	 * Overload of the lookup above that also takes a module name.
	 */
	DatabaseJSONObject getDatabaseDatabaseJSONObject(final String moduleName, final String propertyKey) throws JSONException;

	DatabaseConfiguration getDatabaseConfiguration();

	String getDatabaseVersion();

	int getTablesVersion();

	DAOFactory getDaoFactory();

	DMSMirrorEngine getDmsMirrorEngine();

	PostgresDatabase getManagedDatabase();

	String loadSQLStatement(String name) throws SQLException, FileNotFoundException;

	StaticdataCountry findCountryByISOCode(String ISOCode);

	/**
	 * Listeners are registered per entity class; removal takes the same class and listener pair.
	 */
	void addJPAEventListener(Class<? extends MonitorEntity<?>> jpaEntity, JPAEventListener listener);

	void removeJPAEventListener(Class<? extends MonitorEntity<?>> jpaEntity, JPAEventListener listener);

}
