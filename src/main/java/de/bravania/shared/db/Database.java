/*
 * Declares the database access contract: callers obtain JDBC connections and release them through
 * one of three resource helpers, which either just close, commit then close, or roll back then
 * close. Callers can also read, write and delete string properties addressed by a type and a name.
 * The contract further hands out file servers, serial numbers, sequencers and configuration
 * objects.
 */
package de.bravania.shared.db;

import de.renvofen.commons.config.Config;
import de.lanvotix.globals.Interface;
import de.bravania.shared.db.file.DatabaseFileServer;
import de.bravania.shared.utils.Sequencer;

import java.sql.Connection;
import java.sql.SQLException;

public interface Database {

    /**
     * Interface fields are implicitly static and final, so these table names are shared constants
     * for every implementation.
     */
    public String TABLE_SERVER_PROPERTY = "server_property";
    public String TABLE_USER_PROPERTY = "user_property";

    public Connection getConnection() throws SQLException;

    /**
     * Resources are untyped varargs, so a single call can release any number of objects of mixed
     * kinds.
     */
    public void closeResources(Object... resources);
    public void commitAndCloseResources(Object... resources);
    public void rollbackAndCloseResources(Object... resources);


    public DatabaseFileServer getFileServer();
    public DatabaseFileServer getFileServer(String prefix);

    public int getNextSerial(String serialName) throws DatabaseException;

    public String getProperty(String type, String name) throws DatabaseException;

    public String getProperty(String type, String name, String defaultValue) throws DatabaseException;

    public void setProperty(String type, String name, String value) throws DatabaseException;

    public void deleteProperty(String type, String name) throws DatabaseException;


        /**
         * Liefert die Datenbankkonfiguration
         * @return {@link DatabaseConfig} Datenbankkonfiguration
         */
        public DatabaseConfig getDatabaseConfig();
    
        public DatabaseConfig getDatabaseConfig(String name);

        public Config getDatabaseConfig(String contextId, Interface contextInterface, Short contextType);
 
        /**
         * Liefert den Sequencer zum angegebenen Seriennamen
         */
        public Sequencer getSequencer(String serialName);
        
        /**
         * startValue is the first value of a serial that does not exist yet.
         */
        public Sequencer getSequencer(String serialName, int startValue);
}
