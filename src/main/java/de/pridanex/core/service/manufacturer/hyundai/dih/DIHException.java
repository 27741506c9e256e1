/*
 * Checked exception for failed DIH calls, offering the four standard Exception constructors.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih;

public class DIHException extends Exception {
	public DIHException() {
		super();
	}

	public DIHException(String message, Throwable cause) {
		super(message, cause);
	}

	public DIHException(String message) {
		super(message);
	}

	public DIHException(Throwable cause) {
		super(cause);
	}
}
