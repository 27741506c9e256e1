package de.pridanex.core.engine;

/**
 * Eine Engine wurde in einem Zustand aufgerufen, in dem die Aktion nicht erlaubt ist.
 */
public class StateException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so the engine methods can declare it without forcing handlers on callers.
	 */
	public StateException(String message) {
		super(message);
	}
}
