/*
 * Moves blocking request sends off the caller's thread. sendAsync only puts JSON into a bounded
 * queue. One daemon worker, started in the constructor, takes the items in order, calls the
 * delegate's sendRequest and passes each non-null reply to onResponse. A failed send goes to the
 * optional onFailure callback. close() stops the worker, and items still waiting in the queue are
 * then dropped unsent.
 */
package de.renvofen.jgeneric.transport;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public final class IsolatedRequestAdapter implements AutoCloseable {
    private final RequestSender delegate;
    private final BlockingQueue<String> queue;
    private final Thread worker;
    private final AtomicBoolean running = new AtomicBoolean(true);
    private final Consumer<String> onResponse;               // Antworten wieder reinschieben
    /**
     * May be null; in that case a failed send is dropped with no notice.
     */
    private final BiConsumer<String, IOException> onFailure; // optional

    public IsolatedRequestAdapter(RequestSender delegate,
                                  int capacity,
                                  String threadName,
                                  Consumer<String> onResponse,
                                  BiConsumer<String, IOException> onFailure) {
        // ArrayBlockingQueue needs at least one slot, so zero or negative capacities are refused
        // up front.
        if (capacity < 1) throw new IllegalArgumentException("capacity must be >= 1");
        this.delegate = Objects.requireNonNull(delegate, "delegate");
        this.queue = new ArrayBlockingQueue<>(capacity);
        this.onResponse = Objects.requireNonNull(onResponse, "onResponse");
        this.onFailure  = onFailure;
        // The thread starts before the constructor returns, so queued JSON is picked up right
        // away. Making it a daemon means it does not keep the JVM alive.
        this.worker = new Thread(this::runLoop, threadName != null ? threadName : "isolated-request-adapter");
        this.worker.setDaemon(true);
        this.worker.start();
    }

    /** Enqueue outgoing JSON. Throws IOException if adapter closed or queue full. */
    public void sendAsync(String json) throws IOException {
        if(!running.get()) {
            throw new IOException("Adapter closed");
        }
        if (json == null) throw new IOException("json must not be null");
        // offer does not block. With capacity 2 and two items still waiting, a third call fails at
        // once with "Outbound queue full".
        boolean offered = queue.offer(json);
        if (!offered) {
            throw new IOException("Outbound queue full");
        }
    }

    private void runLoop() {
        while (running.get()) {
            try {
                // poll mit Timeout, um closure zu erkennen
                String json = queue.poll(200, TimeUnit.MILLISECONDS);
                if (json == null) continue;

                try {
                    // A single worker sends one request at a time, so replies reach onResponse in
                    // the order the requests were queued.
                    String resp = delegate.sendRequest(json); // blockierend, im Worker
                    if (resp != null) onResponse.accept(resp);
                } catch (IOException ex) {
                    if (onFailure != null) {
                        // Exceptions from the callback are discarded, so a faulty callback cannot
                        // stop the worker.
                        try { onFailure.accept(json, ex); } catch (Throwable ignore) {}
                    }
                }
            } catch (InterruptedException ie) {
                // Sets the interrupt flag again. Once close has cleared running, the while check
                // ends the loop.
                Thread.currentThread().interrupt();
                // Wenn interrupted wegen close(), im nächsten Loop-Check aussteigen
            } catch (Throwable t) {
                // Swallow, damit der Worker lebendig bleibt
            }
        }
        // Restliche Nachrichten verwerfen
        queue.clear();
    }

    @Override public void close() {
        // compareAndSet lets only the first close interrupt the worker, and later calls do
        // nothing. close does not wait for the worker to finish.
        if (running.compareAndSet(true, false)) {
            worker.interrupt();
        }
    }
}
