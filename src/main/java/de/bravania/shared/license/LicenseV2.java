package de.bravania.shared.license;

/**
 * Inhalt einer Lizenz (Version 2). Die Lizenz wird an die Host-ID des Servers gebunden; fehlt sie,
 * gilt die Lizenz für keinen bestimmten Host.
 */
public class LicenseV2 {

	private final String hostId;

	/** Kundennummer des Lizenznehmers */
	private final int issuedToCustomerNumber;

	public LicenseV2(String hostId, int issuedToCustomerNumber) {
		this.hostId = hostId;
		this.issuedToCustomerNumber = issuedToCustomerNumber;
	}

	/** @return die Host-ID, an die die Lizenz gebunden ist, oder <code>null</code> */
	public String getHostId() {
		return hostId;
	}

	/**
	 * This is the customer number the license was issued to. Unlike hostId it cannot be absent,
	 * because it is an int.
	 */
	public int getIssuedTo_customerNumber() {
		return issuedToCustomerNumber;
	}
}
