/*
 * Sits between an asynchronous transport and the JSON-RPC layer. It keeps the sender given at
 * construction and forwards each incoming packet to the most recently set receiver. It also passes
 * request and response contexts to the registered in- and out-handlers in the order they were
 * added. Channel listeners hear of link up and link down only when notifyChannelOpened or
 * notifyChannelClosed is called. setAsyncReceiver must run before the first packet arrives.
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

public class AsynchronousTransferChannelAdapter implements AsynchronousChannel, AsyncReceiver, ServerInHandler, ServerOutHandler {

    /**
     * Copy-on-write lets the notify loops iterate a snapshot while other code adds listeners.
     */
    private final List<ChannelListener> channelListeners = new CopyOnWriteArrayList<>();
    /**
     * Stays null until the first add, which is why both handle methods test for null before
     * looping.
     */
    private List<ServerInHandler> serverInHandlers = null;
    private List<ServerOutHandler> serverOutHandlers = null;
    private final AsyncSender asyncSender;
    private AsyncReceiver asyncReceiver;

    public AsynchronousTransferChannelAdapter(AsyncSender asyncSender) {

        // Rejects a null sender at construction with a NullPointerException named "asyncSender".
        Objects.requireNonNull(asyncSender,"asyncSender");
        this.asyncSender = asyncSender;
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
    public AsyncSender getAsyncSender() {

        return asyncSender;
    }

    @Override
    public void setAsyncReceiver(AsyncReceiver receiver) {

        this.asyncReceiver = receiver;
    }

    /**
     * Returns the live list, so adding to it has the same effect as addChannelListener.
     */
    public List<ChannelListener> getChannelListeners() {

        return channelListeners;
    }

    // AsyncReceiver
    @Override
    public void receivePacket(String json) {

        // Throws NullPointerException if no receiver has been set yet.
        asyncReceiver.receivePacket(json); // an den gesetzten Receiver weiterreichen
    }

    // ServerInHandler
    @Override
    public void handle(RequestContext ctx) throws HandlerFault {

        // Runs the handlers in insertion order. A HandlerFault from one handler stops the loop, so
        // later handlers are skipped and the fault reaches the caller.
        if (null != serverInHandlers) {
            for (var handler : serverInHandlers) {
                handler.handle(ctx);
            }
        }
    }

    // ServerOutHandler
    @Override
    public void handle(ResponseContext ctx) {

        // These handlers declare no checked exception, but an unchecked one still ends the loop
        // early.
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
