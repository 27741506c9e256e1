/*
 * Checked exception for failed data exchange with the hub, with a message and optionally its
 * cause.
 */
package de.pridanex.core.service.manufacturer.ford.dcdshub;

/**
 * Fehler beim Datenaustausch mit dem DCDSHub.
 */
public class DCDSHubException extends Exception {

	private static final long serialVersionUID = 1L;

	public DCDSHubException(String message) {
		super(message);
	}

	public DCDSHubException(String message, Throwable cause) {
		super(message, cause);
	}
}
