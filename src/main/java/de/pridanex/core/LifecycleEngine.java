package de.pridanex.core;

/**
 * Verwaltet die {@link LifecycleEngineListener}, die über Start und Shutdown des Servers informiert werden.
 */
public interface LifecycleEngine {

	void addLifecycleEngineListener(LifecycleEngineListener listener);

	/**
	 * Takes out a listener that was added before.
	 */
	void removeLifecycleEngineListener(LifecycleEngineListener listener);
}
