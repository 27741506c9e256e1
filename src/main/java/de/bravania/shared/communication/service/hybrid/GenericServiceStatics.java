package de.bravania.shared.communication.service.hybrid;

import de.pridanex.api.comm.endpoint.service.ServiceStatics;

/**
 * Konstanten des Dienstes "GenericService", den Server und Client gleichermaßen anbieten
 */
public interface GenericServiceStatics extends ServiceStatics {
}
