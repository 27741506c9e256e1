package de.pridanex.core.update;

/**
 * Empfängt die Meldungen eines laufenden Updates.
 */
public interface UpdateMonitor {

    /**
     * Called once per message. DefaultUpdateEngine collects the messages into the mail report.
     */
    void log(String message);
}
