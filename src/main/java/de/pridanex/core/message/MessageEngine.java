package de.pridanex.core.message;

import de.pridanex.core.engine.ServerEngine;

/**
 * Nachrichtensystem zwischen den angemeldeten Mitarbeitern (Modul "message").
 */
public interface MessageEngine extends ServerEngine {
}
