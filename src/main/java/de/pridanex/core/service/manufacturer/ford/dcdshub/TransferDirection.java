package de.pridanex.core.service.manufacturer.ford.dcdshub;

/**
 * Richtung aus Sicht des DMS: INBOUND = Download von Ford, OUTBOUND = Upload zu Ford.
 */
public enum TransferDirection {
	/**
	 * Every DCDSHubInboundFile returns INBOUND, and every DCDSHubOutboundFile returns OUTBOUND.
	 */
	INBOUND,
	OUTBOUND
}
