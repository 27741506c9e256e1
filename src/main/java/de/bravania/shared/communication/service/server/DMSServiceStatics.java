package de.bravania.shared.communication.service.server;

import de.pridanex.api.comm.endpoint.service.ServiceStatics;

/**
 * Konstanten des DMS-Dienstes des Servers
 */
public interface DMSServiceStatics extends ServiceStatics {

	String Service_Name = "DMSService";

	/** Namen der Eigenschaften, die ein Client beim Verbindungsaufbau überträgt */
	interface ConnectionPropertyNames {
		String PROPERTY_UUID = "uuid";
		String PROPERTY_CLIENTNAME = "clientname";
		String PROPERTY_HOSTNAME = "hostname";
		String PROPERTY_USERNAME = "username";
	}
}
