package de.renvofen.jgeneric.transport;

import java.io.IOException;

/**
 * Sends a JSON-RPC request to the remote side and returns its JSON answer (blocking).
 */
@FunctionalInterface
public interface RequestSender {

    /**
     * JGenericClient turns an IOException from here into a RemoteException.
     */
    String sendRequest(String json) throws IOException;
}
