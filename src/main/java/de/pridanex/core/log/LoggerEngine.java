/*
 * Declares the server's logging operations, which match most of LoggerFrameworkBridge. It has no
 * initialize, its setServerLogLevel returns nothing, and it adds listeners for changes of the
 * server level.
 */
package de.pridanex.core.log;

import de.pridanex.core.engine.ServerEngine;

import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Engine für die Log-Level der Server- und Fremd-Logger sowie die zusätzlichen Log-Dateien.
 */
public interface LoggerEngine extends ServerEngine {

    void addRollingFileAppender(Logger logger, String name, String layout, Path logFile) throws IOException;

    void setServerLogLevel(Level serverLevel);

    void setLoggerLogLevel(String loggerName, Level level);

    void setLoggerLogLevel(Logger logger, Level level);

    void adjustLogLevelToServerLevel(Logger logger);

    /**
     * Registered listeners receive both the old and the new level through GlobalLogLevelListener.
     */
    void addGlobalLogLevelChangedListener(GlobalLogLevelListener listener);

    void removeGlobalLogLevelChanged(GlobalLogLevelListener listener);

    Level getServerLogLevel();

    Level getLoggerLogLevel(String loggerName);

    Level getLoggerLogLevel(Logger logger);
}
