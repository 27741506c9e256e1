package de.bravania.shared.db;

import de.lanvotix.globals.Interface;
import de.renvofen.commons.config.provider.StringConfigPropertyProvider;

/**
 * Speichert Einstellungen in den Server-Properties der Datenbank. Der Bereich (Spalte plugin)
 * setzt sich aus Modul, Schnittstelle und Firma zusammen, z.B. "M012/ID0425/3"; ohne Angaben ist
 * es der Bereich des Servers ("").
 */
public class DatabaseServerStringConfigPropertyProvider implements StringConfigPropertyProvider {

	private final Database database;
	private final String scope;

	public DatabaseServerStringConfigPropertyProvider(Database database, String module, Interface iface, Short companyCode) {
		this.database = database;
		// For example, module "M012", iface null and company 3 give "M012/3". A null module with
		// an interface gives a scope starting with "/".
		StringBuilder sb = new StringBuilder(module == null ? "" : module);
		if (iface != null)
			sb.append('/').append(iface.name());
		if (companyCode != null)
			sb.append('/').append(companyCode);
		this.scope = sb.toString();
	}

	/**
	 * @throws IllegalStateException wenn die Datenbank nicht gelesen werden kann
	 */
	@Override
	public String getProperty(String key) {
		try {
			// A missing key yields whatever Database.getProperty returns. Failures surface as
			// unchecked exceptions.
			return database.getProperty(scope, key);
		} catch (DatabaseException e) {
			throw new IllegalStateException("Konnte die Einstellung '" + key + "' nicht aus der Datenbank lesen", e);
		}
	}

	/**
	 * @throws IllegalStateException wenn die Datenbank nicht geschrieben werden kann
	 */
	@Override
	public void setProperty(String key, String value) {
		try {
			// A null value removes the setting rather than storing an empty one.
			if (value == null)
				database.deleteProperty(scope, key);
			else
				database.setProperty(scope, key, value);
		} catch (DatabaseException e) {
			throw new IllegalStateException("Konnte die Einstellung '" + key + "' nicht in der Datenbank speichern", e);
		}
	}
}
