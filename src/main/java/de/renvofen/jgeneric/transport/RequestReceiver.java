package de.renvofen.jgeneric.transport;

/**
 * Takes a JSON-RPC request of the remote side and returns the JSON answer.
 */
@FunctionalInterface
public interface RequestReceiver {

    /**
     * The receiver set by JGenericServer answers bad JSON with an error response rather than
     * throwing.
     */
    String receiveRequest(String json);
}
