package de.pridanex.core.status;

import de.pridanex.api.status.StatusAppender;
import de.pridanex.core.engine.ServerEngine;

/**
 * Sammelt die Daten der {@link StatusAppender} und meldet den Betriebszustand des Servers an die
 * Statusclients.
 */
public interface ServerStatusEngine extends ServerEngine {

    /**
     * StatusEngineImpl ignores a second registration of the same appender.
     */
    void addStatusAppender(StatusAppender appender);

    /**
     * Sendet den Betriebszustand (0 = angehalten, 1 = läuft, 2 = Neustart) an alle verbundenen
     * Statusclients.
     */
    void sendPowerstate(int powerstate);
}
