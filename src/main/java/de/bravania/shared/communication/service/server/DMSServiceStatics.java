package de.bravania.shared.communication.service.server;

import de.pridanex.api.comm.endpoint.service.ServiceStatics;

/**
 * Konstanten des DMS-Dienstes des Servers
 */
public interface DMSServiceStatics extends ServiceStatics {

	/**
	 * This is implicitly public static final, as is every field of an interface.
	 */
	String Service_Name = "DMSService";

	/** Namen der Eigenschaften, die ein Client beim Verbindungsaufbau überträgt */
	interface ConnectionPropertyNames {
	}
}
