/*
 * Authentication engine that takes its lifecycle from AbstractServerEngine. Its own code only
 * reports the engine name.
 */
package de.pridanex.core.auth;

import de.pridanex.core.ServerContext;
import de.pridanex.core.engine.AbstractServerEngine;

/**
 * Standard-{@link AuthenticationEngine}; sie durchläuft den Lebenszyklus des Servers.
 */
public class DefaultAuthenticationEngine extends AbstractServerEngine implements AuthenticationEngine {

	public DefaultAuthenticationEngine(ServerContext serverContext) {
	}

	@Override
	public String getEngineName() {
		return "Authentication Engine";
	}
}
