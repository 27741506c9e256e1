package de.pridanex.core.engine;

/**
 * Fehler beim Initialisieren, Starten oder Betreiben einer Engine. Der Exitcode wird beim Abbruch
 * des Serverstarts verwendet.
 */
public class EngineException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int exitCode;

	public EngineException(String message) {
		// Without an explicit exit code, the code is 0.
		this(0, message);
	}

	public EngineException(String message, Throwable cause) {
		this(0, message, cause);
	}

	public EngineException(Throwable cause) {
		// The message is taken from the cause's toString, as Throwable does.
		super(cause);
		this.exitCode = 0;
	}

	public EngineException(int exitCode, String message) {
		super(message);
		this.exitCode = exitCode;
	}

	public EngineException(int exitCode, String message, Throwable cause) {
		super(message, cause);
		this.exitCode = exitCode;
	}

	public int getExitCode() {
		return exitCode;
	}
}
