/*
 * Checked exception with an optional message and cause; each constructor passes its arguments
 * straight to Exception.
 */
package de.pridanex.core.service.manufacturer.ford.xfi;

public class DMSFormatException extends Exception {
	public DMSFormatException() {
		super();
	}
	
	public DMSFormatException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public DMSFormatException(String message) {
		super(message);
	}
	
	public DMSFormatException(Throwable cause) {
		super(cause);
	}
}
