/*
 * Constants for the FordCommService endpoint: its service name, the short method code for repair
 * order requests, and a generic error code.
 */
package de.bravania.shared.service.manufacturer.ford;

import de.pridanex.api.comm.endpoint.service.ServiceStatics;

public interface FordCommServiceStatics extends ServiceStatics {

	public static final String Service_Name = "FordCommService";

	public static final short Method_OWSProcessRepairOrderRequest = 8;

	public static final int ERROR_UNKNOWN = -1;
}
