package de.renvofen.jgeneric.transport;

/**
 * Takes one JSON packet (request or response) of the remote side.
 */
@FunctionalInterface
public interface AsyncReceiver {

    /**
     * One receiver gets both requests and responses and must tell them apart.
     */
    void receivePacket(String json);
}
