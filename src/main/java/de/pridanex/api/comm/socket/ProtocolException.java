package de.pridanex.api.comm.socket;

/**
 * Fehler bei der Verarbeitung einer Zeile eines Socket-Protokolls.
 */
public class ProtocolException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Raised by a line handler that cannot process its input.
	 */
	public ProtocolException(String message) {
		super(message);
	}

	public ProtocolException(String message, Throwable cause) {
		super(message, cause);
	}
}
