package de.pridanex.core.spool;

import de.pridanex.core.engine.ServerEngine;

/**
 * Engine des Spool-Verzeichnisses des Servers.
 */
public interface ServerSpoolerEngine extends ServerEngine {
}
