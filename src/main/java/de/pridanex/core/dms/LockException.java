package de.pridanex.core.dms;

/**
 * Der DMS-Pfad konnte nicht gesperrt werden. Der Code nennt den Grund (1410 - 1414).
 */
public class LockException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public LockException(int code, String message) {
		super(message);
		this.code = code;
	}

	public LockException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
