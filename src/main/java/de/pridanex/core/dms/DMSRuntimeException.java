/*
 * Unchecked exception that AbstractCobolProxy uses to rethrow CobolRuntimeException, JSONException
 * and I/O failures from methods that declare only this type.
 */
package de.pridanex.core.dms;

/**
 * Laufzeitfehler bei der Kommunikation mit dem DMS
 */
public class DMSRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DMSRuntimeException(String message) {
		super(message);
	}

	public DMSRuntimeException(Throwable cause) {
		super(cause);
	}

	public DMSRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
