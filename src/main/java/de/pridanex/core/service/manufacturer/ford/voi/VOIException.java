/*
 * Checked exception for VOI exchange failures; executeRegularlyCron catches it per company and
 * logs it.
 */
package de.pridanex.core.service.manufacturer.ford.voi;

public class VOIException  extends Exception {
	public VOIException() {
		super();
	}

	public VOIException(Throwable cause) {
		super(cause);
	}

	public VOIException(String msg) {
		super(msg);
	}

	public VOIException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
