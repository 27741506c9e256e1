/*
 * Gives code outside the package a JGenericServer, whose constructor is package-private.
 */
package de.renvofen.jgeneric;

/**
 * Creates the JSON-RPC endpoints.
 */
public final class JGenericEndpointFactory {

    private JGenericEndpointFactory() {
    }

    public static JGenericServer createServer() {
        return new JGenericServer();
    }
}
