package de.pridanex.core.dms;

/**
 * Art der Adresse, an die eine SMS geht (Satzart 1, 2 und 3 der DMS-Exporte)
 */
public enum SMSAddressType {
	CUSTOMER(1),
	PROSPECT(2),
	CONTACT_PERSON(3);

	private final int satzart;

	SMSAddressType(int satzart) {
		this.satzart = satzart;
	}

	/**
	 * Record type number from 1 to 3, as used in the DMS exports.
	 */
	public int getSatzart() {
		return satzart;
	}
}
