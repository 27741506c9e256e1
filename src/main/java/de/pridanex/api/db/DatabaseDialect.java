package de.pridanex.api.db;

/**
 * Unterstützte Datenbanksysteme. Der Name ist der Wert der Einstellung "db.dialect".
 */
public enum DatabaseDialect {
	/**
	 * Matched by name, so renaming a constant breaks existing "db.dialect" settings.
	 */
	POSTGRESQL
}
