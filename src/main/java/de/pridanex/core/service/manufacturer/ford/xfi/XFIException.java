/*
 * Checked exception for this package; its four constructors pass message and cause straight to
 * Exception.
 */
package de.pridanex.core.service.manufacturer.ford.xfi;

public class XFIException extends Exception {
	public XFIException() {
		super();
	}

	public XFIException(String message, Throwable cause) {
		super(message, cause);
	}

	public XFIException(String message) {
		super(message);
	}

	public XFIException(Throwable cause) {
		super(cause);
	}
}
