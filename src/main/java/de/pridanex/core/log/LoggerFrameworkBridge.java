package de.pridanex.core.log;

import java.io.IOException;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Verbindet die LoggerEngine mit dem eingesetzten Logging-Framework.
 */
public interface LoggerFrameworkBridge {

    /**
     * Richtet die Log-Dateien ein, setzt das Level der Fremd-Logger (othersLevel) und der
     * Server-Logger (serverLevel) und leitet alle Einträge zusätzlich an die LogSink.
     */
    void initialize(LoggerConfiguration configuration, Level othersLevel, Level serverLevel, LogSink logSink);

    /**
     * @return das bisherige Level
     */
    Level setServerLogLevel(Level serverLevel);

    Level getServerLogLevel();

    void setLoggerLogLevel(String loggerName, Level level);

    void setLoggerLogLevel(Logger logger, Level level);

    void adjustLogLevelToServerLevel(Logger logger);

    Level getLoggerLogLevel(String loggerName);

    Level getLoggerLogLevel(Logger logger);

    /**
     * Adds a rolling log file for this logger; layout is the line pattern.
     */
    void addRollingFileAppender(Logger logger, String name, String layout, Path logFile) throws IOException;
}
