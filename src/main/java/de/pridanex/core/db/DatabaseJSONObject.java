package de.pridanex.core.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONObject;

/**
 * JSON-Objekt, das als Wert einer Server-Property (Tabelle server_property) in der Datenbank steht
 */
public class DatabaseJSONObject extends JSONObject {

	/**
	 * Lädt das JSON-Objekt; fehlt die Property, ist es leer
	 *
	 * @param engine      Datenbank-Engine
	 * @param moduleName  Modul ("" für den Server)
	 * @param propertyKey Schlüssel der Property
	 * @throws SQLException Fehler bei der Abfrage
	 */
	public DatabaseJSONObject(final DatabaseEngine engine, final String moduleName, final String propertyKey) throws SQLException {
		// The row is read and the connection closed before JSONObject parses the text.
		super(load(engine, moduleName, propertyKey));
	}

	private static String load(final DatabaseEngine engine, final String moduleName, final String propertyKey) throws SQLException {
		try (Connection c = engine.getConnection();
				PreparedStatement ps = c.prepareStatement("SELECT property_value FROM server_property WHERE plugin=? AND property_key=?")) {
			// The module name is matched against the plugin column; "" selects the server's own
			// properties.
			ps.setString(1, moduleName);
			ps.setString(2, propertyKey);
			try (ResultSet rs = ps.executeQuery()) {
				final String value = rs.next() ? rs.getString(1) : null;
				// A missing row, SQL NULL or blank text all become "{}", giving an empty object.
				// Non-blank text that is not a JSON object still fails in the JSONObject
				// constructor.
				return value == null || value.isBlank() ? "{}" : value;
			}
		}
	}
}
