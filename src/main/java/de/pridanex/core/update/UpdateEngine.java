package de.pridanex.core.update;

import de.pridanex.core.engine.ServerEngine;

/**
 * Sucht Server- und DMS-Updates auf dem Updateserver und spielt sie ein.
 */
public interface UpdateEngine extends ServerEngine {

    /**
     * Sucht und installiert zuerst die DMS-Updates, danach die Server-Updates.
     */
    void startUpdate() throws UpdateException;

    void checkServerUpdatesOnly() throws UpdateException;

    /**
     * Installs every DMS update that follows on from the installed build.
     */
    void checkDMSUpdatesOnly() throws UpdateException;
}
