/*
 * Lifecycle contract of a server engine: initialize, start or start delayed, and shut down, plus
 * state queries and listeners that are told of each state change. StateException reports a call
 * made in a state where it is not allowed.
 */
package de.pridanex.core.engine;

/**
 * Eine Engine des Servers mit Lebenszyklus (initialisieren, starten, verzögert starten, herunterfahren).
 */
public interface ServerEngine {

	String getEngineName();

	void initEngine() throws EngineException, StateException;

	void startEngine() throws EngineException, StateException;

	void startEngineDelayed() throws EngineException, StateException;

	void shutdownEngine() throws StateException;

	boolean isRunning();

	boolean isStarted();

	boolean isStarting();

	boolean isInitialized();

	boolean isInitializing();

	boolean isStopped();

	boolean isStopping();

	void addEngineStateListener(EngineStateListener listener);

	void removeEngineStateListener(EngineStateListener listener);
}
