/*
 * Lets code write log messages with MessageFormat patterns and puts client, employee and company
 * identifiers into the thread's MDC. Every level method funnels into log with a level and an
 * optional cause, and log checks the level before formatting. fatal is separate because it writes
 * at ERROR with a marker. The MDC values stay bound to the thread until mdcHelperClear removes
 * them.
 */
package de.pridanex.core.log;

import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.api.comm.endpoint.ConnectionSession;

import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.MDC;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;
import org.slf4j.event.Level;

/**
 * Hilfsmethoden für Log-Meldungen im {@link MessageFormat}-Muster und für die MDC-Werte der
 * Client-Anfragen.
 */
public final class LoggerUtils {

    /**
     * Log4J2FrameworkBridge.toLogEntry reads these keys back into the client UUID, employee ID and
     * company code of a log entry.
     */
    public static final String MDC_CLIENT_UUID = "clientUUID";
    public static final String MDC_EMPLOYEE_ID = "employeeId";
    public static final String MDC_COMPANY_CODE = "companyCode";

    /**
     * Log4J2FrameworkBridge.toLogEntry matches this marker name and stores such ERROR events with
     * the level name FATAL.
     */
    public static final String FATAL_MARKER = "FATAL";

    private static final Marker FATAL = MarkerFactory.getMarker(FATAL_MARKER);

    /** Attribut der ConnectionSession, unter dem die ClientSession liegt */
    private static final String CLIENT_SESSION_ATTRIBUTE = "ClientSession";

    private LoggerUtils() {
    }

    public static void trace(Logger logger, String pattern, Object... args) {
        log(logger, Level.TRACE, null, pattern, args);
    }

    public static void debug(Logger logger, String pattern, Object... args) {
        log(logger, Level.DEBUG, null, pattern, args);
    }

    public static void info(Logger logger, String pattern, Object... args) {
        log(logger, Level.INFO, null, pattern, args);
    }

    public static void warn(Logger logger, String pattern, Object... args) {
        log(logger, Level.WARN, null, pattern, args);
    }

    public static void error(Logger logger, String pattern, Object... args) {
        log(logger, Level.ERROR, null, pattern, args);
    }

    public static void error(Logger logger, Throwable t, String pattern, Object... args) {
        log(logger, Level.ERROR, t, pattern, args);
    }

    /**
     * Fehler, nach denen der Server nicht weiterlaufen kann; sie werden als ERROR mit dem Marker
     * FATAL geschrieben.
     */
    public static void fatal(Logger logger, String pattern, Object... args) {
        fatal(logger, (Throwable) null, pattern, args);
    }

    public static void fatal(Logger logger, Throwable t, String pattern, Object... args) {
        if (logger.isErrorEnabled()) {
            logger.error(FATAL, format(pattern, args), t);
        }
    }

    public static void log(Logger logger, Level level, String pattern, Object... args) {
        log(logger, level, null, pattern, args);
    }

    public static void log(Logger logger, Level level, Throwable t, String pattern, Object... args) {
        // Checking the level first skips the formatting work when the level is disabled.
        if (!logger.isEnabledForLevel(level)) {
            return;
        }
        logger.atLevel(level).setCause(t).log(format(pattern, args));
    }

    private static String format(String pattern, Object... args) {
        // Without arguments the pattern is returned untouched, so braces and quotes in it stay
        // literal. With arguments MessageFormat rules apply: "{0} of {1}" with 3 and 5 gives "3 of
        // 5", and a single quote must be doubled to appear.
        if (args == null || args.length == 0) {
            return pattern;
        }
        return MessageFormat.format(pattern, args);
    }

    /**
     * Setzt die Client-UUID der Verbindung in den MDC.
     */
    public static void mdcHelperSetValues(ConnectionSession connectionSession) {
        if (connectionSession == null) {
            return;
        }
        Object clientSession = connectionSession.getSessionAttribute(CLIENT_SESSION_ATTRIBUTE);
        // The key is set only for a ClientSession with a UUID. Otherwise any value already in the
        // MDC from earlier work on this thread stays in place.
        if (clientSession instanceof ClientSession && ((ClientSession) clientSession).getUuid() != null) {
            MDC.put(MDC_CLIENT_UUID, ((ClientSession) clientSession).getUuid().toString());
        }
    }

    /**
     * Setzt Client-UUID, Mitarbeiter und Firma der Anmeldung in den MDC.
     */
    public static void mdcHelperSetValues(LoginSession loginSession) {
        if (loginSession == null) {
            return;
        }
        ClientSession clientSession = loginSession.getClientSession();
        if (clientSession != null && clientSession.getUuid() != null) {
            MDC.put(MDC_CLIENT_UUID, clientSession.getUuid().toString());
        }
        if (loginSession.getMitarbeiter() != null) {
            // Both values are stored as strings; toLogEntry parses them back to integers.
            MDC.put(MDC_EMPLOYEE_ID, String.valueOf(loginSession.getMitarbeiter().getId()));
            MDC.put(MDC_COMPANY_CODE, String.valueOf(loginSession.getMitarbeiter().getCompanyCode()));
        }
    }

    public static void mdcHelperClear() {
        // Removes only these three keys; any other MDC entries on the thread are kept.
        MDC.remove(MDC_CLIENT_UUID);
        MDC.remove(MDC_EMPLOYEE_ID);
        MDC.remove(MDC_COMPANY_CODE);
    }
}
