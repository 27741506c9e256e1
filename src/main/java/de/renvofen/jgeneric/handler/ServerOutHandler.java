package de.renvofen.jgeneric.handler;

/**
 * Runs on every outgoing response before it is sent.
 */
@FunctionalInterface
public interface ServerOutHandler {

    /**
     * Not called for unparseable requests; request attributes are already cleared when it runs.
     */
    void handle(ResponseContext ctx);
}
