package de.pridanex.core.engine;

/**
 * Zustände einer {@link ServerEngine} in der Reihenfolge ihres Lebenszyklus.
 */
public enum EngineState {
	/**
	 * The constants follow the lifecycle order stated above; new states must keep that order.
	 */
	CREATED, INITIALIZING, INITIALIZED, STARTING, STARTED, STOPPING, STOPPED, FAILED
}
