/*
 * Synchronous counterpart of the asynchronous channel adapter. It keeps the sender given at
 * construction, and receiveRequest returns the reply of the most recently set receiver directly to
 * its caller. Request and response contexts go to the registered in- and out-handlers in the order
 * they were added. Channel listeners hear of link changes only through the two notify methods.
 * setRequestReceiver must be called before the first request.
 */
package de.renvofen.jgeneric.transport;

import de.renvofen.jgeneric.HandlerFault;
import de.renvofen.jgeneric.handler.RequestContext;
import de.renvofen.jgeneric.handler.ResponseContext;
import de.renvofen.jgeneric.handler.ServerInHandler;
import de.renvofen.jgeneric.handler.ServerOutHandler;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

public class SynchronousTransferChannelAdapter implements SynchronousChannel, RequestReceiver, ServerInHandler, ServerOutHandler {

    /**
     * Copy-on-write lets the notify loops iterate a snapshot while other code adds listeners.
     */
    private final List<ChannelListener> channelListeners = new CopyOnWriteArrayList<>();
    /**
     * Null until the first add, so both handle methods check for null before looping.
     */
    private List<ServerInHandler> serverInHandlers = null;
    private List<ServerOutHandler> serverOutHandlers = null;
    private final RequestSender requestSender;
    private RequestReceiver requestReceiver;

    public SynchronousTransferChannelAdapter(RequestSender syncSender) {

        // Rejects a null sender at construction with a NullPointerException named "syncSender".
        Objects.requireNonNull(syncSender,"syncSender");
        this.requestSender = syncSender;
    }

    @Override
    public void addChannelListener(ChannelListener listener) {

        channelListeners.add(listener);
    }

    public void addServerInHandler(ServerInHandler handler) {

        if (serverInHandlers == null) {
            serverInHandlers = new CopyOnWriteArrayList<>();
        }
        serverInHandlers.add(handler);
    }


    public void addServerOutHandler(ServerOutHandler handler) {

        if (serverOutHandlers == null) {
            serverOutHandlers = new CopyOnWriteArrayList<>();
        }
        serverOutHandlers.add(handler);
    }

    @Override
    public RequestSender getRequestSender() {

        return requestSender;
    }

    @Override
    public void setRequestReceiver(RequestReceiver receiver) {

        this.requestReceiver = receiver;
    }

    /**
     * Returns the live list, so adding to it has the same effect as addChannelListener.
     */
    public List<ChannelListener> getChannelListeners() {

        return channelListeners;
    }

    @Override
    public String receiveRequest(String json) {

        // Throws NullPointerException if no receiver has been set. Otherwise the caller blocks
        // until the receiver returns its reply.
        return requestReceiver.receiveRequest(json);
    }

    // ServerInHandler
    @Override
    public void handle(RequestContext ctx) throws HandlerFault {

        // Runs the handlers in insertion order. A HandlerFault stops the loop, skips the remaining
        // handlers and goes to the caller.
        if (null != serverInHandlers) {
            for (var handler : serverInHandlers) {
                handler.handle(ctx);
            }
        }
    }

    // ServerOutHandler
    @Override
    public void handle(ResponseContext ctx) {

        // An unchecked exception from one handler also ends this loop, and the remaining handlers
        // do not run.
        if (null != serverOutHandlers) {
            for (var handler : serverOutHandlers) {
                handler.handle(ctx);
            }
        }
    }

    // ChannelListener
    public void notifyChannelOpened() {

        for (ChannelListener listener : channelListeners) {
            listener.linkUp();
        }
    }

    public void notifyChannelClosed() {

        for (ChannelListener listener : channelListeners) {
            listener.linkDown();
        }
    }

}
