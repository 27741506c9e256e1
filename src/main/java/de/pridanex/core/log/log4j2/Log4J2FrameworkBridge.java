/*
 * Configures Log4j2 at run time. initialize takes the current LoggerContext and attaches a rolling
 * server file and a SinkAppender to the root logger. It then puts the server prefixes on the
 * server level and gives the ACU logger its own file. Later level changes edit LoggerConfig
 * entries that loggerConfig creates on demand, then call updateLoggers. Each appender passes
 * through register, which first drops an earlier one of the same name. initialize must run first,
 * because the other methods use the context and configuration it stores.
 */
package de.pridanex.core.log.log4j2;

import de.pridanex.core.log.LogSink;
import de.pridanex.core.log.LoggerConfiguration;
import de.pridanex.core.log.LoggerFrameworkBridge;
import de.pridanex.core.log.LoggerUtils;
import de.lanvotix.data.types.LogEntry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AbstractConfiguration;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.slf4j.Logger;
import org.slf4j.event.Level;

/**
 * Anbindung an Log4j2: Log-Level der Logger, rollierende Log-Dateien und Weitergabe aller
 * Einträge an die LogSink (Datenbank).
 */
public class Log4J2FrameworkBridge implements LoggerFrameworkBridge {

    /** Die Logger des Servers und seiner Bibliotheken; alle anderen sind Fremd-Logger */
    static final String[] SERVER_LOGGERS = { "de.pridanex", "de.lanvotix", "de.bravania", "de.renvofen" };

    /**
     * The ACU logger lies below de.pridanex. When its config is created here it is additive, so
     * its entries also reach the root's server file and sink.
     */
    static final String ACU_LOGGER = "de.pridanex.core.dms.cobol.acucobol";

    private static final String DEFAULT_PATTERN = "%d{dd.MM.yyyy HH:mm:ss,SSS} %-5p [%t] %c - %m%n";

    /**
     * initialize sets context and configuration. serverLevel is the level last applied to
     * SERVER_LOGGERS, and adjustLogLevelToServerLevel copies it.
     */
    private LoggerContext context;
    private LoggerConfiguration configuration;
    private Level serverLevel;

    @Override
    public synchronized void initialize(LoggerConfiguration configuration, Level othersLevel, Level serverLevel, LogSink logSink) {
        this.configuration = configuration;
        this.serverLevel = serverLevel;
        // The cast requires the Log4j2 core implementation to be the active backend.
        this.context = (LoggerContext) LogManager.getContext(false);
        Configuration config = context.getConfiguration();

        Appender serverFile = createRollingFileAppender("pridanex", configuration.getPatternLayout(), configuration.getServerLogFilePath());
        Appender sinkAppender = new SinkAppender(logSink);
        sinkAppender.start();
        register(sinkAppender);

        LoggerConfig root = config.getRootLogger();
        // The root carries othersLevel and both appenders. Server prefixes get only their own
        // level and, when their configs are created here, reach these appenders through
        // additivity.
        root.setLevel(toLog4j(othersLevel));
        root.addAppender(serverFile, null, null);
        root.addAppender(sinkAppender, null, null);

        for (String name : SERVER_LOGGERS) {
            loggerConfig(name).setLevel(toLog4j(serverLevel));
        }

        loggerConfig(ACU_LOGGER).addAppender(createRollingFileAppender("acu", configuration.getPatternLayout(), configuration.getAcuLogFilePath()), null, null);
        // Without updateLoggers, the running Logger instances would not pick up the changed levels
        // and appenders.
        context.updateLoggers();
    }

    @Override
    public synchronized Level setServerLogLevel(Level serverLevel) {
        // Returns the previous level, e.g. INFO when switching from INFO to DEBUG.
        Level oldLevel = this.serverLevel;
        this.serverLevel = serverLevel;
        for (String name : SERVER_LOGGERS) {
            loggerConfig(name).setLevel(toLog4j(serverLevel));
        }
        context.updateLoggers();
        return oldLevel;
    }

    @Override
    public Level getServerLogLevel() {
        return serverLevel;
    }

    @Override
    public synchronized void setLoggerLogLevel(String loggerName, Level level) {
        loggerConfig(loggerName).setLevel(toLog4j(level));
        context.updateLoggers();
    }

    @Override
    public void setLoggerLogLevel(Logger logger, Level level) {
        setLoggerLogLevel(logger.getName(), level);
    }

    @Override
    public void adjustLogLevelToServerLevel(Logger logger) {
        // Gives the logger its own level, equal to the current server level. A later
        // setServerLogLevel changes only the SERVER_LOGGERS entries, so this logger keeps the old
        // value until it is adjusted again.
        setLoggerLogLevel(logger.getName(), serverLevel);
    }

    @Override
    public Level getLoggerLogLevel(String loggerName) {
        // Reads the live logger's effective level, which may be inherited, and maps it onto the
        // SLF4J levels.
        return toSlf4j(context.getLogger(loggerName).getLevel());
    }

    @Override
    public Level getLoggerLogLevel(Logger logger) {
        return getLoggerLogLevel(logger.getName());
    }

    @Override
    public synchronized void addRollingFileAppender(Logger logger, String name, String layout, Path logFile) throws IOException {
        // toAbsolutePath keeps getParent from being null for a bare file name.
        Files.createDirectories(logFile.toAbsolutePath().getParent());
        // Ein erneutes Hinzufügen (z.B. Neustart eines Service) ersetzt den bisherigen Appender
        loggerConfig(logger.getName()).addAppender(createRollingFileAppender(name, layout, logFile), null, null);
        context.updateLoggers();
    }

    /**
     * Nimmt den Appender in die Konfiguration auf; ein gleichnamiger Appender wird vorher bei allen
     * Loggern entfernt und beendet.
     */
    private void register(Appender appender) {
        Configuration config = context.getConfiguration();
        // The root attachment is dropped in every case. Removing the appender from all loggers and
        // from the appender map is done only for an AbstractConfiguration.
        config.getRootLogger().removeAppender(appender.getName());
        if (config instanceof AbstractConfiguration abstractConfiguration) {
            abstractConfiguration.removeAppender(appender.getName());
        }
        config.addAppender(appender);
    }

    /**
     * Liefert die eigene Konfiguration des Loggers; fehlt sie, wird sie mit dem bisher geerbten
     * Level angelegt. Die Einträge gehen weiterhin auch an die Appender der Eltern.
     */
    private LoggerConfig loggerConfig(String loggerName) {
        Configuration config = context.getConfiguration();
        LoggerConfig loggerConfig = config.getLoggerConfig(loggerName);
        // getLoggerConfig falls back to the nearest configured ancestor. For example,
        // de.pridanex.core.x with only de.pridanex configured returns the de.pridanex entry, and
        // the differing name shows a new entry is needed.
        if (!loggerName.equals(loggerConfig.getName())) {
            loggerConfig = new LoggerConfig(loggerName, loggerConfig.getLevel(), true);
            config.addLogger(loggerName, loggerConfig);
        }
        return loggerConfig;
    }

    private Appender createRollingFileAppender(String name, String pattern, Path logFile) {
        Configuration config = context.getConfiguration();
        PatternLayout layout = PatternLayout.newBuilder()
                .withPattern(pattern != null && !pattern.isEmpty() ? pattern : DEFAULT_PATTERN)
                .withConfiguration(config)
                .build();
        // Backups are named after the file plus .%i, e.g. server.log.1 up to the index from
        // getMaxBackupIndex, and a roll happens once the file exceeds getMaxFileSize. A null or
        // empty pattern falls back to DEFAULT_PATTERN, and this method reads the configuration
        // field stored by initialize.
        String fileName = logFile.toAbsolutePath().toString();
        RollingFileAppender appender = RollingFileAppender.newBuilder()
                .setName(name)
                .withFileName(fileName)
                .withFilePattern(fileName + ".%i")
                .withPolicy(SizeBasedTriggeringPolicy.createPolicy(configuration.getMaxFileSize()))
                .withStrategy(DefaultRolloverStrategy.newBuilder()
                        .withMax(String.valueOf(configuration.getMaxBackupIndex()))
                        .withConfig(config)
                        .build())
                .setLayout(layout)
                .setConfiguration(config)
                .build();
        appender.start();
        register(appender);
        return appender;
    }

    static org.apache.logging.log4j.Level toLog4j(Level level) {
        // Maps by name; all five SLF4J level names also exist in Log4j2.
        return org.apache.logging.log4j.Level.toLevel(level.name());
    }

    static Level toSlf4j(org.apache.logging.log4j.Level level) {
        // FATAL, OFF and a null level become ERROR, ALL becomes TRACE, and the five shared names
        // map directly.
        if (level == null || level.isMoreSpecificThan(org.apache.logging.log4j.Level.ERROR)) {
            return Level.ERROR;
        }
        if (level.isLessSpecificThan(org.apache.logging.log4j.Level.TRACE)) {
            return Level.TRACE;
        }
        return Level.valueOf(level.name());
    }

    /**
     * Wandelt ein Log4j-Ereignis in einen LogEntry für die Datenbank.
     */
    static LogEntry toLogEntry(LogEvent event) {
        LogEntry entry = new LogEntry();
        entry.setTime(LocalDateTime.ofInstant(Instant.ofEpochMilli(event.getTimeMillis()), ZoneId.systemDefault()));
        entry.setLoggerName(event.getLoggerName());
        entry.setThreadName(event.getThreadName());
        // An ERROR from LoggerUtils.fatal carries the FATAL marker, or a marker with it as parent,
        // and is stored as FATAL instead of ERROR.
        boolean fatal = event.getMarker() != null && event.getMarker().isInstanceOf(LoggerUtils.FATAL_MARKER);
        entry.setLevelName(fatal ? "FATAL" : event.getLevel().name());
        entry.setMessage(event.getMessage() != null ? event.getMessage().getFormattedMessage() : null);
        if (event.getThrown() != null) {
            entry.setStackTrace(de.renvofen.commons.Utils.toString(event.getThrown()));
        }
        Map<String, String> contextData = event.getContextData().toMap();
        // MDC values are copied only when present. Missing or non-numeric employee and company
        // values become null, so "abc" gives null while "42" gives 42.
        if (!contextData.isEmpty()) {
            entry.setMdc(new HashMap<>(contextData));
            entry.setClientUUID(contextData.get(LoggerUtils.MDC_CLIENT_UUID));
            entry.setEmployeeId(parseInteger(contextData.get(LoggerUtils.MDC_EMPLOYEE_ID)));
            entry.setCompanyCode(parseInteger(contextData.get(LoggerUtils.MDC_COMPANY_CODE)));
        }
        return entry;
    }

    private static Integer parseInteger(String value) {
        try {
            return value != null ? Integer.valueOf(value) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Gibt die Ereignisse an die LogSink weiter. Ereignisse der Threads, die die Einträge in die
     * Datenbank schreiben, werden nicht weitergegeben, damit das Schreiben keine neuen Einträge
     * erzeugt.
     */
    static class SinkAppender extends AbstractAppender {

        private final LogSink logSink;

        SinkAppender(LogSink logSink) {
            // Named LogSink, with no filter or layout. The true flag makes Log4j2 ignore
            // exceptions thrown during append instead of passing them to the logging call.
            super("LogSink", null, null, true, Property.EMPTY_ARRAY);
            this.logSink = logSink;
        }

        @Override
        public void append(LogEvent event) {
            if (event.getThreadName() != null && event.getThreadName().startsWith("SQLLog-")) {
                return;
            }
            logSink.log(toLogEntry(event));
        }

        @Override
        public boolean stop(long timeout, TimeUnit timeUnit) {
            // The sink is closed only after the appender itself has stopped, and a
            // RuntimeException from close is printed rather than thrown.
            boolean stopped = super.stop(timeout, timeUnit);
            try {
                logSink.close();
            } catch (RuntimeException e) {
                // Beim Beenden ist die Datenbank ggf. nicht mehr erreichbar
                e.printStackTrace();
            }
            return stopped;
        }
    }
}
