package de.renvofen.jgeneric.transport;

/**
 * Is told when the transport channel comes up or goes down.
 */
public interface ChannelListener {

    void linkUp();

    void linkDown();
}
