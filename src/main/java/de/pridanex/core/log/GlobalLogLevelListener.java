package de.pridanex.core.log;

import org.slf4j.event.Level;

/**
 * Wird informiert, wenn sich das Log-Level des Servers ändert.
 */
public interface GlobalLogLevelListener {

    /**
     * Receives both the previous and the new server level.
     */
    void globalLogLevelChange(Level oldLevel, Level newLevel);
}
