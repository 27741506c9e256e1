/*
 * Buffers log entries from the logging framework in an in-memory deque and writes them in batches
 * into a database table, and exposes log-level control through a framework bridge. The constructor
 * wires the bridge to a LogSinkImpl that appends to the deque, listens for changes of the server
 * level, and refills the deque from a file serialized at a previous shutdown. initEngine hooks
 * into the database engine; once that reports INITIALIZED, a flush timer and a transmission timer
 * start. The deque is shared by the sink, flush and persistence, and every access to it goes
 * through logLock.
 */
package de.pridanex.core.log;

import de.pridanex.core.ServerContext;
import de.pridanex.core.ServerProperties;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.db.DatabaseEngine;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.StateException;
import de.pridanex.core.log.log4j2.Log4J2FrameworkBridge;
import de.pridanex.core.utils.Utils;
import de.renvofen.commons.DateUtils;
import de.lanvotix.data.types.LogEntry;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

public class LoggerEngineImpl extends AbstractServerEngine implements LoggerEngine {

    private static final Logger LOG = LoggerFactory.getLogger(LoggerEngineImpl.class);

    /**
     * Resolved once when the class loads and written into every inserted row.
     */
    private static final String HOSTNAME = Utils.getLocalHostName("N/A");

    private ServerContext serverContext;

    private LoggerFrameworkBridge loggerFrameworkBridge;

    /**
     * Notified in registration order; the same instance is registered at most once.
     */
    private List<GlobalLogLevelListener> globalLogLevelListener = new ArrayList<>();

    /**
     * FIFO buffer: the sink appends at the tail and flush polls from the head. Restored or failed
     * entries are reinserted at the head so the oldest stay first.
     */
    private Deque<LogEntry> logs = new LinkedList<>();
    /**
     * Both tasks stay null until the database engine reaches INITIALIZED. The null checks make
     * sure a repeated INITIALIZED event does not schedule a second timer task.
     */
    private TimerTask flushingTask = null;
    private TimerTask transmitTask = null;
    /**
     * Both timers run as daemon threads, so they do not keep the JVM alive.
     */
    private Timer timer = new Timer("SQLLog-FlushTimer", true);
    private Timer transmitTimer = new Timer("SQLLog-TransmitTimer", true);
  
    private Path persistenceFile; 
    private DatabaseEngine databaseEngine = null;
    
    private Object logLock = new Object();
    
    public LoggerEngineImpl(ServerContext serverContext) {
        this.serverContext = serverContext;

        loggerFrameworkBridge = new Log4J2FrameworkBridge();
        // The other-loggers level comes from server properties and the server level from the
        // server config. Level.valueOf throws IllegalArgumentException if either value is not an
        // slf4j level name.
        loggerFrameworkBridge.initialize(new LoggerConfigurationImpl(), Level.valueOf(serverContext.getServerProperties().getProperty("logger.others.level")), Level.valueOf(serverContext.getServerConfig().getString("logger.server.level")), new LogSinkImpl());

        serverContext.addConfigListener((event, isTest)
             -> {
                // In a test run the change is always marked Ok without checking the value.
                if (isTest) {
                    ConfigurationChangeEntry changeEntry = event.getConfigurationChangeEntry("logger.server.level");
                    changeEntry.setTestResult(ConfigurationChangeEntry.Result.Ok);
                } else {
                    ConfigurationChangeEntry changeEntry = event.getConfigurationChangeEntry("logger.server.level");
                    // Only a real change updates the level and records the change time in the
                    // property log-or-debug.last.change.
                    if (changeEntry.hasChanged()) {
                        loggerFrameworkBridge.setServerLogLevel(Level.valueOf(changeEntry.getNewValue().getString()));
                        serverContext.getServerProperties().setDate("log-or-debug.last.change", new Date());
                    }
                }
        });
        
    	this.persistenceFile = serverContext.getRepositoryPath().resolve("sqllogs-persistence.obj");
        if(Files.exists(this.persistenceFile)) {
        	try (ObjectInputStream oIn = new ObjectInputStream(Files.newInputStream(this.persistenceFile, StandardOpenOption.READ))) {
        		// A file holding anything other than a list fails the cast. Like any read error,
        		// this is caught below and the data is discarded with a warning.
        		LinkedList<LogEntry> restored = (LinkedList<LogEntry>)oIn.readObject();
        		if(restored != null && restored.size() > 0) {
        			
        			((LinkedList<LogEntry>)logs).addAll(0, restored);
        		}
        	}catch(Exception e) {
        		LOG.warn("Fehler beim Einlesen der persistenten Logdatei {}. Die Daten werden verworfen", this.persistenceFile, e);
        	}
        	// The file is deleted whether or not reading succeeded, so the same file is never
        	// loaded on a second start.
        	try {
				Files.delete(this.persistenceFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    }

    @Override
    public String getEngineName() {
        return "LoggerEngine";
    }

    @Override
    public void startEngine() throws EngineException, StateException {
        // No work happens in between, but listeners still receive both transitions.
        setEngineState(EngineState.STARTING);

        setEngineState(EngineState.STARTED);
    }

    @Override
    public void initEngine() throws EngineException, StateException {
        setEngineState(EngineState.INITIALIZING);
        // flush dereferences databaseEngine, so nothing may call flush before this assignment.
        databaseEngine = serverContext.getDatabaseEngine();
        databaseEngine.addEngineStateListener((engine, state) -> {
            switch (state) {
                case INITIALIZED:
                    if(flushingTask == null) {
                        flushingTask = new TimerTask() {
                            @Override
                            public void run() {
                                flush();
                            }
                        };
                        // First flush after 1 s, then every 5 s at a fixed rate.
                        timer.scheduleAtFixedRate(flushingTask, 1_000L, 5_000L);
                    }
                    if(transmitTask == null) {
                        // The task gets the context from ServerContext.getSingleInstance, not from
                        // the serverContext field.
                        transmitTask = new CentralServerLogTransmitionTask(ServerContext.getSingleInstance());
                        transmitTimer.scheduleAtFixedRate(transmitTask, 5_000L, 5_000L);
                    }
                    break;
                case STOPPING:
                	LOG.info("Beende Datenbank-Engine (Letzter Eintrag in den Datenbank-Logs)");
                    // Flushes while the database is still stopping, so buffered entries are
                    // written before it goes away.
                    flush();
                    break;
            }
        });

        setEngineState(EngineState.INITIALIZED);
    }

    @Override
    public void shutdownEngine() throws StateException {
        setEngineState(EngineState.STOPPING);
        // Remaining entries are serialized, not flushed; the constructor reloads them at the next
        // start.
        persistentlyStoreAllLogs();
        setEngineState(EngineState.STOPPED);
    }

    @Override
    public void addRollingFileAppender(org.slf4j.Logger logger, String name, String layout, Path logFile) throws IOException {
        loggerFrameworkBridge.addRollingFileAppender(logger, name, layout, logFile);
    }

    @Override
    public void setServerLogLevel(Level serverLevel) {
        // The bridge returns the previous level, so each listener receives both the old and the
        // new level.
        Level oldLevel = loggerFrameworkBridge.setServerLogLevel(serverLevel);

        for(GlobalLogLevelListener listener : globalLogLevelListener) {
            listener.globalLogLevelChange(oldLevel, serverLevel);
        }
    }

    @Override
    public void setLoggerLogLevel(String loggerName, Level ll) {
        loggerFrameworkBridge.setLoggerLogLevel(loggerName, ll);
    }

    @Override
    public void setLoggerLogLevel(org.slf4j.Logger logger, Level ll) {
        loggerFrameworkBridge.setLoggerLogLevel(logger, ll);
    }

    @Override
    public void adjustLogLevelToServerLevel(org.slf4j.Logger logger) {
        loggerFrameworkBridge.adjustLogLevelToServerLevel(logger);
    }

    @Override
    public void addGlobalLogLevelChangedListener(GlobalLogLevelListener listener) {
        boolean isAlreadyRegistered = false;
        for(GlobalLogLevelListener l : globalLogLevelListener) {
            if (l == listener) {
                isAlreadyRegistered = true;
                break;
            }
        }
        if (!isAlreadyRegistered)
            globalLogLevelListener.add(listener);
    }

    @Override
    public void removeGlobalLogLevelChanged(GlobalLogLevelListener listener) {
        globalLogLevelListener.remove(listener);
    }

    @Override
    public Level getServerLogLevel() {
        return loggerFrameworkBridge.getServerLogLevel();
    }

    @Override
    public Level getLoggerLogLevel(String loggerName) {
        return loggerFrameworkBridge.getLoggerLogLevel(loggerName);
    }

    @Override
    public Level getLoggerLogLevel(org.slf4j.Logger logger) {
        return loggerFrameworkBridge.getLoggerLogLevel(logger);
    }

    public void persistentlyStoreAllLogs() {
		if(this.persistenceFile != null) {
			// Holding logLock keeps the sink from appending during serialization. An empty buffer
			// writes no file, and because the constructor deleted the old one, no file exists at
			// the next start.
			synchronized(logLock) {
				// Nur speichern, wenn Einträge vorhanden sind
				if(logs.isEmpty()) 
					return;
				
				try(ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(this.persistenceFile))) {
					// Writes the LinkedList itself, which matches the cast the constructor applies
					// when reading it back.
					out.writeObject(logs);
				}catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
    
    // Entnimmt den nächsten Eintrag unter dem Lock, da die Logs parallel befüllt werden
    private LogEntry pollLog() {
        synchronized(logLock) {
            return logs.poll();
        }
    }
    
    /**
     * Synchronized on the engine instance, so the timer flush, the STOPPING flush and the sink's
     * close never overlap. Because this lock differs from logLock, the sink can keep appending
     * during database work.
     */
    private synchronized void flush()
    {
        // If the database is unavailable, entries stay buffered for a later run.
        if(!logs.isEmpty() && databaseEngine.isDatabaseAvailable()) {
            List<LogEntry> batch = new ArrayList<>();
            try (Connection c = databaseEngine.getConnection()) {
                // Origin is fixed to 1 and is followed by 11 placeholders. These are cast
                // server-side to UUID, LOGLEVEL and JSON.
                String sql = "INSERT INTO logs (origin, log_timestamp, client_uuid, employee_id, company_code, hostname, logger, thread, level, message, exception, mdc) VALUES(1,?,?::UUID,?,?,?,?,?,?::LOGLEVEL,?,?,?::JSON)";

                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    LogEntry logEvent = null;
                    // Drains the deque, including entries appended while the loop runs. Each
                    // polled entry is also kept in batch so it can be requeued.
                    while ((logEvent = pollLog()) != null) {
                        batch.add(logEvent);
                        // Parameters are set in column order: for example, the timestamp goes to
                        // 1, HOSTNAME to 5 and mdc to 11.
                        int col = 1;
                        ps.setTimestamp(col++, DateUtils.asSQLTimestamp(logEvent.getTime()));
                        ps.setString(col++, logEvent.getClientUUID());
                        // setObject with Types.INTEGER turns a null id into SQL NULL instead of
                        // failing on unboxing.
                        ps.setObject(col++, logEvent.getEmployeeId(), Types.INTEGER);
                        ps.setObject(col++, logEvent.getCompanyCode(), Types.INTEGER);
                        ps.setString(col++, HOSTNAME);
                        ps.setString(col++, logEvent.getLoggerName());
                        ps.setString(col++, logEvent.getThreadName());
                        ps.setString(col++, logEvent.getLevelName());
                        ps.setString(col++, logEvent.getMessage());
                        ps.setString(col++, logEvent.getStackTrace());
                        Map<String, Object> mdc = logEvent.getMdc();
                        if(mdc != null) {
                            // The MDC map becomes a JSON object string, which the ?::JSON cast
                            // accepts.
                            ps.setObject(col++, new JSONObject(mdc).toString());
                        } else {
                            ps.setNull(col++, Types.NULL);
                        }
                        ps.addBatch();
                    }

                    ps.executeBatch();
                }
                // Commits explicitly after the batch. On an SQLException the entries already
                // polled are put back in front of the buffer and retried on the next flush.
                c.commit();
            } catch (SQLException e) {
                e.printStackTrace();
                synchronized(logLock) {
                    ((LinkedList<LogEntry>)logs).addAll(0, batch);
                }
            }
        }
    }
    
    private class LoggerConfigurationImpl implements LoggerConfiguration {

        /**
         * Initialized from the outer instance's serverContext when this object is created in the
         * constructor.
         */
        ServerProperties serverProperties = serverContext.getServerProperties();

        @Override
        public String getPatternLayout() {
            return serverProperties.getProperty("org.apache.log4j.RollingFileAppender#PatternLayout");
        }

        @Override
        public Path getServerLogFilePath() {
            return serverProperties.getRepositoryPath().toPath().resolve("pridanex.log");
        }

        @Override
        public Path getAcuLogFilePath() {
            return serverProperties.getRepositoryPath().toPath().resolve("acu.log");
        }

        @Override
        public int getMaxBackupIndex() {
            // Integer.parseInt throws NumberFormatException if the property is missing or not
            // numeric.
            return Integer.parseInt(serverProperties.getProperty("org.apache.log4j.RollingFileAppender#MaxBackupIndex"));
        }

        @Override
        public String getMaxFileSize() {
            return serverProperties.getProperty("org.apache.log4j.RollingFileAppender#MaxFileSize");
        }
    }
    
    class LogSinkImpl implements LogSink {

        @Override
        public void log(LogEntry entry) {
        	// Appends under logLock because logging threads call this concurrently with pollLog
        	// and persistence.
        	synchronized(logLock) {
                logs.add(entry);
        	}
        }

        @Override
        public void close() {
            // Triggers an immediate flush through the same synchronized path as the timer.
            flush();
        }
        
    }
}
