package de.bravania.shared.db;

import de.renvofen.commons.config.Config;

/**
 * Einstellungen eines Moduls in der Tabelle der Server-Properties (Spalte plugin = Modul, "" für
 * den Server selbst)
 */
public class DatabaseConfig implements Config {

	private final Database database;
	private final String module;

	public DatabaseConfig(Database database, String module) {
		this.database = database;
		this.module = module == null ? "" : module;
	}

	/**
	 * @throws IllegalStateException wenn die Datenbank nicht gelesen werden kann
	 */
	@Override
	public String getString(String key) {
		try {
			return database.getProperty(module, key);
		} catch (DatabaseException e) {
			throw new IllegalStateException("Konnte die Einstellung '" + key + "' nicht aus der Datenbank lesen", e);
		}
	}

	/**
	 * @throws IllegalStateException wenn die Datenbank nicht geschrieben werden kann
	 */
	@Override
	public void setString(String key, String value) {
		try {
			if (value == null)
				database.deleteProperty(module, key);
			else
				database.setProperty(module, key, value);
		} catch (DatabaseException e) {
			throw new IllegalStateException("Konnte die Einstellung '" + key + "' nicht in der Datenbank speichern", e);
		}
	}
}
