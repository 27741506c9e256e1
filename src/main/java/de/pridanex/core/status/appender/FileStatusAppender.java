/*
 * Reports only on EarlyDaily pulls. It queries file_status_codes for the previous calendar day in
 * the JVM's default time zone and returns the counts grouped by company, file and both status
 * fields. An SQL error is logged and yields null.
 */
package de.pridanex.core.status.appender;

import de.pridanex.api.status.StatusAppender;
import de.pridanex.core.ServerContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Status-Appender "filestatus": einmal täglich die Anzahl der von den Clients gemeldeten
 * Datei-Statuscodes des Vortags je Datei und Status.
 */
public class FileStatusAppender implements StatusAppender {

    private static final Logger LOG = LoggerFactory.getLogger(FileStatusAppender.class);

    /**
     * Each result row holds the number of entries for one combination of the four columns. The
     * range is half-open, so an entry at exactly midnight of the current day falls into the next
     * day's report.
     */
    private static final String SQL = "SELECT firma, datei, status_a, status_b, count(*) AS anzahl FROM file_status_codes"
            + " WHERE entrytime >= ? AND entrytime < ? GROUP BY firma, datei, status_a, status_b ORDER BY firma, datei, status_a, status_b";

    private final ServerContext context;

    public FileStatusAppender(ServerContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "filestatus";
    }

    @Override
    public JSONObject pullStatus(Interval interval) {
        if (interval != Interval.EarlyDaily) return null;

        // The day is read once, so both query bounds and the reported date refer to the same day
        // even if the pull runs across midnight.
        LocalDate today = LocalDate.now();
        // The connection and the statement are both closed by try-with-resources.
        try (Connection c = context.getDatabaseEngine().getConnection(); PreparedStatement ps = c.prepareStatement(SQL)) {
            // Pulled on day D, the bounds are D-1 at 00:00 inclusive and D at 00:00 exclusive.
            ps.setTimestamp(1, Timestamp.valueOf(today.minusDays(1).atStartOfDay()));
            ps.setTimestamp(2, Timestamp.valueOf(today.atStartOfDay()));
            JSONArray codes = new JSONArray();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    JSONObject code = new JSONObject();
                    code.put("firma", rs.getInt("firma"));
                    code.put("datei", rs.getString("datei"));
                    code.put("statusA", rs.getString("status_a"));
                    code.put("statusB", rs.getString("status_b"));
                    code.put("anzahl", rs.getInt("anzahl"));
                    codes.put(code);
                }
            }
            return new JSONObject().put("date", today.minusDays(1).toString()).put("codes", codes);
        } catch (SQLException e) {
            LOG.error("Fehler beim Ermitteln der Datei-Statuscodes. Es werden keine Daten übermittelt", e);
            return null;
        }
    }
}
