package de.bravania.shared.db;

import de.renvofen.commons.config.Config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Einstellungen eines Moduls in der Tabelle der Server-Properties (Spalte plugin = Modul, "" für
 * den Server selbst)
 */
public class DatabaseConfig implements Config {

	private final Database database;
	private final String module;

	public DatabaseConfig(Database database, String module) {
		this.database = database;
		// A null module maps to "", which is the server's own row set.
		this.module = module == null ? "" : module;
	}

	/**
	 * Liest direkt über eine Verbindung, damit Engines ihre Einstellungen schon während der Initialisierung lesen
	 * können
	 *
	 * @throws IllegalStateException wenn die Datenbank nicht gelesen werden kann
	 */
	@Override
	public String getString(String key) {
		try (Connection c = database.getConnection();
				PreparedStatement ps = c.prepareStatement("SELECT property_value FROM server_property WHERE plugin=? AND property_key=?")) {
			ps.setString(1, module);
			ps.setString(2, key);
			try (ResultSet rs = ps.executeQuery()) {
				// The result is null when no row exists for this module and key.
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (SQLException e) {
			throw new IllegalStateException("Konnte die Einstellung '" + key + "' nicht aus der Datenbank lesen", e);
		}
	}

	/**
	 * @throws IllegalStateException wenn die Datenbank nicht geschrieben werden kann
	 */
	@Override
	public void setString(String key, String value) {
		try (Connection c = database.getConnection();
				PreparedStatement ps = c.prepareStatement(value == null ? "DELETE FROM server_property WHERE plugin=? AND property_key=?"
						: "INSERT INTO server_property (plugin, property_key, property_value, lastchange) VALUES (?,?,?,NOW()) "
								+ "ON CONFLICT (plugin, property_key) DO UPDATE SET property_value = EXCLUDED.property_value, lastchange = NOW()")) {
			ps.setString(1, module);
			ps.setString(2, key);
			// Only the INSERT statement has a third parameter. The DELETE statement takes two.
			if (value != null)
				ps.setString(3, value);
			ps.executeUpdate();
			// The change is committed on this connection before try-with-resources closes it.
			c.commit();
		} catch (SQLException e) {
			throw new IllegalStateException("Konnte die Einstellung '" + key + "' nicht in der Datenbank speichern", e);
		}
	}
}
