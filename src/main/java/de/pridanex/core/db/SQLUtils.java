package de.pridanex.core.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.postgresql.util.PGobject;

/**
 * Hilfsfunktionen für SQL-Anweisungen
 */
public class SQLUtils {

	private SQLUtils() {
	}

	/**
	 * Setzt einen Wert mit einem Datenbank-Typ, den JDBC nicht kennt (z.B. jsonb)
	 *
	 * @param ps    Prepared-Statement
	 * @param col   Parameter-Index
	 * @param value Wert als Text oder <code>null</code>
	 * @param type  Name des Datenbank-Typs
	 * @throws SQLException Fehler beim Setzen
	 */
	public static void setValue(final PreparedStatement ps, final int col, final String value, final String type) throws SQLException {
		if (value == null) {
			// Types.OTHER leaves the type to the server, so a null fits a column such as jsonb.
			ps.setNull(col, Types.OTHER);
			return;
		}
		// PGobject sends the text together with the type name and the server converts it, e.g.
		// type "jsonb" with value {"a":1}. This only works with the PostgreSQL driver.
		final PGobject object = new PGobject();
		object.setType(type);
		object.setValue(value);
		ps.setObject(col, object);
	}
}
