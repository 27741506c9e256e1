package de.renvofen.jgeneric.transport;

/**
 * Channel whose requests are answered in the same call.
 */
public interface SynchronousChannel {

    void addChannelListener(ChannelListener listener);

    RequestSender getRequestSender();

    /**
     * JGenericServer.createClient sets this receiver so incoming requests go to its providers.
     */
    void setRequestReceiver(RequestReceiver receiver);
}
