/*
 * Initializes a Log4J2FrameworkBridge with log files in a temp directory and a sink that collects
 * LogEntry objects. It checks which loggers reach the sink and the files, at which level. It also
 * checks that an extra rolling appender receives only its own logger.
 */
package de.pridanex.core.log.log4j2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.core.log.LogSink;
import de.pridanex.core.log.LoggerConfiguration;
import de.pridanex.core.log.LoggerUtils;
import de.lanvotix.data.types.LogEntry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.event.Level;

class Log4J2FrameworkBridgeTest {

    @TempDir
    Path dir;

    /**
     * Collects each entry the bridge passes to the sink. JUnit creates a new instance per test,
     * and with it a new empty list.
     */
    private final List<LogEntry> entries = new CopyOnWriteArrayList<>();

    private Log4J2FrameworkBridge init(Level serverLevel) {
        Log4J2FrameworkBridge bridge = new Log4J2FrameworkBridge();
        bridge.initialize(new LoggerConfiguration() {
            public String getPatternLayout() { return "%p %c - %m%n"; }
            public Path getServerLogFilePath() { return dir.resolve("server.log"); }
            public Path getAcuLogFilePath() { return dir.resolve("acu.log"); }
            public int getMaxBackupIndex() { return 2; }
            public String getMaxFileSize() { return "1MB"; }
        }, Level.WARN, serverLevel, new LogSink() {
            public void log(LogEntry entry) { entries.add(entry); }
            public void close() { }
        });
        return bridge;
    }

    @Test
    void serverLevelAppliesToServerLoggersAndEntriesReachSinkAndFile() throws Exception {
        Log4J2FrameworkBridge bridge = init(Level.INFO);
        Logger server = LoggerFactory.getLogger("de.pridanex.core.test.Sample");
        Logger other = LoggerFactory.getLogger("org.example.Other");

        // The employee id put in the MDC arrives on the entry as the number 12.
        MDC.put(LoggerUtils.MDC_EMPLOYEE_ID, "12");
        server.info("Hallo {}", "Welt");
        MDC.clear();
        // An INFO from a non-server logger is below WARN and must not reach the sink, so only one
        // entry is counted.
        other.info("nicht geloggt");

        assertEquals(1, entries.size());
        assertEquals(12, entries.get(0).getEmployeeId());
        assertTrue(Files.readString(dir.resolve("server.log")).contains("Hallo Welt"));

        bridge.setServerLogLevel(Level.DEBUG);
        // Raising the server level leaves other loggers at WARN.
        assertEquals(Level.WARN, bridge.getLoggerLogLevel(other));

        // Uses MessageFormat-style quoting: the doubled quotes become single quotes and {0}
        // becomes Engine. The entry lands at index 1 because the non-server INFO above was
        // dropped.
        LoggerUtils.fatal(server, new IllegalStateException("kaputt"), "Start von ''{0}'' abgebrochen", "Engine");
        LogEntry fatal = entries.get(1);
        assertEquals("FATAL", fatal.getLevelName());
        assertEquals("Start von 'Engine' abgebrochen", fatal.getMessage());
        assertTrue(fatal.getStackTrace().contains("IllegalStateException: kaputt"));
    }

    @Test
    void rollingFileAppenderWritesOnlyItsLogger() throws Exception {
        Log4J2FrameworkBridge bridge = init(Level.INFO);
        Logger service = LoggerFactory.getLogger("de.pridanex.core.service.test");
        // The service logger gets its own file appender and TRACE level. The trace message
        // therefore reaches the service file, while INFO from another logger stays out of it.
        bridge.addRollingFileAppender(service, "testservice", "%m%n", dir.resolve("service/service.log"));
        bridge.setLoggerLogLevel(service, Level.TRACE);

        service.trace("Service-Meldung");
        LoggerFactory.getLogger("de.pridanex.core.other").info("Andere Meldung");

        String serviceLog = Files.readString(dir.resolve("service/service.log"));
        assertTrue(serviceLog.contains("Service-Meldung"));
        assertFalse(serviceLog.contains("Andere Meldung"));
    }
}
