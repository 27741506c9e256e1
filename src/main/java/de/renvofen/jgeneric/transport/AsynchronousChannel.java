package de.renvofen.jgeneric.transport;

/**
 * Channel whose requests and responses travel as separate packets.
 */
public interface AsynchronousChannel {

    void addChannelListener(ChannelListener listener);

    /**
     * Unlike SynchronousChannel, answers come back later through the receiver set here.
     */
    AsyncSender getAsyncSender();

    void setAsyncReceiver(AsyncReceiver receiver);
}
