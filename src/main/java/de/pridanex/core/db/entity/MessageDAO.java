/*
 * Reads and writes rows of the message table, one row per recipient (owner). Inserts and
 * receive-time updates each commit on their own connection and pass SQLException on. The two
 * reading methods share query, which maps the nine columns of COLUMNS by position and wraps
 * database errors in IllegalStateException.
 */
package de.pridanex.core.db.entity;

import de.pridanex.core.db.DatabaseEngine;
import de.bravania.shared.dto.message.MessageDto;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Zugriff auf die Nachrichten zwischen Mitarbeitern (Tabelle message, eine Zeile je Empfänger)
 */
public class MessageDAO {

	/**
	 * The order matters: query reads these columns by index 1 to 9.
	 */
	private static final String COLUMNS = "id, sender, owner, title, message, type, send_time, receive_time, seen_time";

	private final DatabaseEngine engine;

	public MessageDAO(final DatabaseEngine engine) {
		this.engine = engine;
	}

	/**
	 * Speichert die Nachricht
	 *
	 * @return vergebene ID
	 */
	public int insert(final MessageDto message) throws SQLException {
		// RETURNING id lets executeQuery deliver the generated key in the same statement. The
		// commit comes after the id is read.
		try (Connection c = engine.getConnection();
				PreparedStatement ps = c.prepareStatement(
						"INSERT INTO message (sender, owner, title, message, type, send_time, receive_time, seen_time) VALUES (?,?,?,?,?,?,?,?) RETURNING id")) {
			ps.setInt(1, message.getSender());
			ps.setInt(2, message.getOwner());
			ps.setString(3, message.getTitle());
			ps.setString(4, message.getMessage());
			ps.setInt(5, message.getType());
			ps.setTimestamp(6, timestamp(message.getSendTime()));
			ps.setTimestamp(7, timestamp(message.getReceiveTime()));
			ps.setTimestamp(8, timestamp(message.getSeenTime()));
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				final int id = rs.getInt(1);
				c.commit();
				return id;
			}
		}
	}

	/** Speichert die Empfangszeit der zugestellten Nachricht */
	public void setReceiveTime(final int id, final Date receiveTime) throws SQLException {
		try (Connection c = engine.getConnection(); PreparedStatement ps = c.prepareStatement("UPDATE message SET receive_time=? WHERE id=?")) {
			ps.setTimestamp(1, timestamp(receiveTime));
			ps.setInt(2, id);
			ps.executeUpdate();
			c.commit();
		}
	}

	/**
	 * @return Nachrichten zwischen zwei Mitarbeitern (beide Richtungen) im Zeitraum, nach Sendezeit sortiert
	 */
	public List<MessageDto> getMessageHistoryByMitarbeiterIdsBetweenDates(final int mitarbeiterA, final int mitarbeiterB, final Date from, final Date to) {
		// The parameters A, B, B, A cover both directions. BETWEEN includes both ends. A null from
		// or to yields no rows, because a comparison with NULL is never true. Equal send times are
		// ordered by id.
		return query("SELECT " + COLUMNS + " FROM message WHERE ((sender=? AND owner=?) OR (sender=? AND owner=?)) AND send_time BETWEEN ? AND ? ORDER BY send_time, id",
				mitarbeiterA, mitarbeiterB, mitarbeiterB, mitarbeiterA, timestamp(from), timestamp(to));
	}

	/**
	 * @param nextAfterMessageId 0 für die neuesten, sonst die Nachrichten vor dieser ID
	 * @return die Nachrichten des Mitarbeiters, die neueste zuerst
	 */
	public List<MessageDto> getMessageLogByMitarbeiterId(final int mitarbeiterId, final int limit, final int nextAfterMessageId) {
		// Keyset paging: pass the smallest id of the previous page to get older messages. Example:
		// with limit 20 and a page ending at id 140, the next call returns up to 20 rows with ids
		// below 140. Zero or a negative value returns the newest messages.
		if (nextAfterMessageId > 0)
			return query("SELECT " + COLUMNS + " FROM message WHERE owner=? AND id<? ORDER BY id DESC LIMIT ?", mitarbeiterId, nextAfterMessageId, limit);
		return query("SELECT " + COLUMNS + " FROM message WHERE owner=? ORDER BY id DESC LIMIT ?", mitarbeiterId, limit);
	}

	/** Liest die Nachrichten der Abfrage; ein Datenbankfehler wird als {@link IllegalStateException} weitergegeben */
	private List<MessageDto> query(final String sql, final Object... params) {
		final List<MessageDto> messages = new ArrayList<>();
		try (Connection c = engine.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
			// setObject leaves the SQL type to the driver, based on the Integer and Timestamp
			// arguments. JDBC indices start at 1.
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					final MessageDto message = new MessageDto();
					message.setId(rs.getInt(1));
					message.setSender(rs.getInt(2));
					message.setOwner(rs.getInt(3));
					message.setTitle(rs.getString(4));
					message.setMessage(rs.getString(5));
					message.setType(rs.getInt(6));
					// The timestamps come back as java.sql.Timestamp, a subclass of
					// java.util.Date.
					message.setSendTime(rs.getTimestamp(7));
					message.setReceiveTime(rs.getTimestamp(8));
					message.setSeenTime(rs.getTimestamp(9));
					messages.add(message);
				}
			}
		} catch (final SQLException e) {
			throw new IllegalStateException("Fehler beim Lesen der Nachrichten", e);
		}
		return messages;
	}

	private static Timestamp timestamp(final Date date) {
		// Null-safe, millisecond-exact conversion used for every date parameter.
		return date == null ? null : new Timestamp(date.getTime());
	}
}
