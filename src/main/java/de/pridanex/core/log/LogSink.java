package de.pridanex.core.log;

import de.lanvotix.data.types.LogEntry;

/**
 * Nimmt die Log-Einträge für die Datenbank entgegen.
 */
public interface LogSink {

    /**
     * Receives the entries forwarded by LoggerFrameworkBridge once initialized.
     */
    void log(LogEntry entry);

    /**
     * Wird beim Beenden des Logging-Systems aufgerufen.
     */
    void close();
}
