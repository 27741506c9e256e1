/*
 * Hands out increasing numbers per named sequence, kept as one row per name in the sequencer
 * table. nextSequence creates the table if absent, then either inserts the start value or, if the
 * name already has a row, adds one to it, and reads the new value back through RETURNING,
 * committing on success and rolling back on SQLException.
 */
package de.bravania.shared.db.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import de.bravania.shared.db.Database;
import de.bravania.shared.utils.Sequencer;

/**
 * Sequencer über die Tabelle <code>sequencer</code> der Datenbank: jede Folge ist eine Zeile, die
 * atomar hochgezählt wird. Eine neue Folge beginnt mit dem Startwert.
 */
public class DefaultSequencer implements Sequencer {

	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS sequencer (name VARCHAR(255) PRIMARY KEY, value INTEGER NOT NULL)";
	/**
	 * First call for a name inserts and returns the start value, e.g. 1; every later call hits the
	 * conflict and returns the stored value plus one, e.g. 2, then 3.
	 */
	private static final String NEXT = "INSERT INTO sequencer (name, value) VALUES (?, ?) "
			+ "ON CONFLICT (name) DO UPDATE SET value = sequencer.value + 1 RETURNING value";

	private final Database database;
	private final String name;
	private final int startValue;

	public DefaultSequencer(Database database, String name) {
		this(database, name, 1);
	}

	public DefaultSequencer(Database database, String name, int startValue) {
		this.database = database;
		this.name = name;
		this.startValue = startValue;
	}

	@Override
	public int nextSequence() {
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			c = database.getConnection();
			try (Statement stmt = c.createStatement()) {
				stmt.execute(CREATE_TABLE);
			}
			ps = c.prepareStatement(NEXT);
			ps.setString(1, name);
			ps.setInt(2, startValue);
			rs = ps.executeQuery();
			rs.next();
			int value = rs.getInt(1);
			database.commitAndCloseResources(rs, ps, c);
			return value;
		} catch (SQLException e) {
			// On failure the transaction is rolled back and resources closed before rethrowing
			// unchecked with the sequence name.
			database.rollbackAndCloseResources(rs, ps, c);
			throw new IllegalStateException("Konnte die nächste Nummer der Folge '" + name + "' nicht ermitteln", e);
		}
	}
}
