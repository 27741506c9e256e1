package de.pridanex.core;

/**
 * Endpunkt des Zentralservers (Einstellung 'service.endpoint').
 */
public enum ServiceEndpointType {
	/**
	 * The names must match the value of 'service.endpoint', which defaults to LIVE.
	 */
	LIVE, QA, DEV
}
