package de.renvofen.jgeneric.handler;

import de.renvofen.jgeneric.HandlerFault;

/**
 * Runs on every incoming request before it is dispatched; a HandlerFault rejects the request.
 */
@FunctionalInterface
public interface ServerInHandler {

    /**
     * Runs before the request attributes are cleared, so it can set them for the provider.
     */
    void handle(RequestContext ctx) throws HandlerFault;
}
