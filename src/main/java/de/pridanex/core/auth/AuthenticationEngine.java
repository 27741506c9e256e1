package de.pridanex.core.auth;

import de.pridanex.core.engine.ServerEngine;

/**
 * Engine der Authentifizierung gegenüber externen Diensten.
 */
public interface AuthenticationEngine extends ServerEngine {
}
