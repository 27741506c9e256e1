package de.pridanex.api.db.dmsmirror;

/**
 * Art einer Adresse im DMS: Kunde oder Interessent.
 */
public enum CustomerType {
	/**
	 * Every DMS address has exactly one of these types.
	 */
	CUSTOMER, PROSPECT
}
