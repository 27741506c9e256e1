package de.pridanex.core.db;

/**
 * Namen der Datenbankobjekte, auf die SQL-Vorlagen über Platzhalter verweisen
 */
public class DatabaseConstants {

	/**
	 * Type 2 makes this value the replacement for {tbl:server_property} in SQL templates.
	 */
	@DatabaseReferenceField(name = "server_property", type = 2)
	public static final String TABLE_SERVER_PROPERTY = "server_property";

	@DatabaseReferenceField(name = "logs", type = 2)
	public static final String TABLE_LOGS = "logs";
}
