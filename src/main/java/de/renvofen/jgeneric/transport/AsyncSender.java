package de.renvofen.jgeneric.transport;

import java.io.IOException;

/**
 * Sends one JSON packet to the remote side without waiting for an answer.
 */
@FunctionalInterface
public interface AsyncSender {

    /**
     * Returns once the packet is handed off; any answer comes back through the AsyncReceiver.
     */
    void sendPacket(String json) throws IOException;
}
