package de.lanvotix.globals.mail;

/**
 * Besondere Empfänger einer Benachrichtigung: der Administrator des Kunden, der Kunde selbst oder
 * der Hersteller der Software
 */
public enum SpecialRecipient {
	/**
	 * valueOf is case sensitive; only the exact names "ADMIN", "CUSTOMER" and "VENDOR" parse.
	 */
	ADMIN, CUSTOMER, VENDOR;
}
