package de.pridanex.core.engine;

/**
 * Wird bei jedem Zustandswechsel einer {@link ServerEngine} benachrichtigt.
 */
public interface EngineStateListener {

	/**
	 * Called with the engine and the state it has just changed to.
	 */
	void engineStateChanged(ServerEngine engine, EngineState state);
}
