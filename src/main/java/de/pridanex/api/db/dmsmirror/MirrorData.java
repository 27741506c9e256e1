package de.pridanex.api.db.dmsmirror;

/**
 * Datenbereiche des DMS, die in die Datenbank gespiegelt werden.
 */
public enum MirrorData {
	/**
	 * Each constant names one DMS area that is copied into the database.
	 */
	CUSTOMER, VEHICLE
}
