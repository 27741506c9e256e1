package de.pridanex.core;

/**
 * Defines the listener for lifecycle events.
 */
public interface LifecycleEngineListener {

    /**
     * Called when the shutdown is initialized.
     */
    void lifecycleShutdownInit();

    /**
     * Executed on shutdown.
     */
    void lifecycleShutdown();

    /**
     * Executed after server start has finished.
     */
    void lifecycleStartFinished();
}
