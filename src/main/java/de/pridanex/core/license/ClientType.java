package de.pridanex.core.license;

/**
 * Art des Clients, für den eine Lizenz bezogen wird.
 */
public enum ClientType {
	/**
	 * The only client type for which a license can be requested.
	 */
	WORKSTATION
}
