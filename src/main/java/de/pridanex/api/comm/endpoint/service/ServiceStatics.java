package de.pridanex.api.comm.endpoint.service;

/**
 * Basis der Konstanten-Interfaces eines Services (Service-Name, Methoden-IDs, Fehlercodes).
 */
public interface ServiceStatics {
}
