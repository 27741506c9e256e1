package de.pridanex.api.comm.endpoint;

/**
 * Zustand einer {@link ConnectionSession}.
 */
public enum ConnectionState {
	/** Verbindung wird aufgebaut */
	CONNECTING,
	/** Verbindung steht, Aufrufe sind möglich */
	ESTABLISHED,
	/** Verbindung wurde von einer Seite ordentlich beendet */
	CLOSED,
	/** Verbindung ist unerwartet abgebrochen */
	STOPPED
}
