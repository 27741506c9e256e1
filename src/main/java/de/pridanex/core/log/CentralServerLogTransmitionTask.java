/*
 * Sends warning, error and fatal log rows to the central server in batches, as a timer task. Each
 * run reads the last sent ID from the database configuration, fetches the next rows above it
 * through readEntries, sends them in one generic request and only then stores the highest sent ID.
 * That stored ID is the only state kept between runs, so a failed send leaves it unchanged and the
 * same batch is read again next time.
 */
package de.pridanex.core.log;

import de.pridanex.core.ServerContext;
import de.pridanex.core.central.CentralServerEngine;
import de.pridanex.core.db.DatabaseEngine;
import de.lanvotix.generic.GlobalServiceNames;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Überträgt die Warnungen und Fehler aus der Tabelle logs an den Zentralserver. Die ID des zuletzt
 * übertragenen Eintrags wird in der Datenbank-Konfiguration gemerkt.
 */
public class CentralServerLogTransmitionTask extends TimerTask {

    private static final Logger LOG = LoggerFactory.getLogger(CentralServerLogTransmitionTask.class);

    /**
     * Key for the highest ID already sent. A missing key reads as 0, so every matching row from
     * the start of the table is sent.
     */
    static final String CONFIG_LAST_TRANSMITTED_ID = "logs.central.last-transmitted-id";

    /** Maximal so viele Einträge je Durchlauf */
    static final int BATCH_SIZE = 200;

    /**
     * Rows are restricted to origin 1 and the three levels, with the level column cast to text for
     * the comparison. They are sorted ascending by id so the last row read has the highest ID, and
     * the LIMIT parameter is bound to BATCH_SIZE.
     */
    private static final String SQL = "SELECT id, log_timestamp, client_uuid, employee_id, company_code, hostname, logger, thread, level, message, exception"
            + " FROM logs WHERE id > ? AND origin = 1 AND level::text IN ('WARN', 'ERROR', 'FATAL') ORDER BY id LIMIT ?";

    private final ServerContext serverContext;

    public CentralServerLogTransmitionTask(ServerContext serverContext) {
        this.serverContext = serverContext;
    }

    @Override
    public void run() {
        DatabaseEngine databaseEngine = serverContext.getDatabaseEngine();
        CentralServerEngine centralServerEngine = serverContext.getCentralServerEngine();
        // Without a usable database or a started central server engine, the run ends quietly and
        // waits for the next timer tick.
        if (databaseEngine == null || !databaseEngine.isDatabaseAvailable() || centralServerEngine == null || !centralServerEngine.isStarted()) {
            return;
        }
        try {
            long lastId = databaseEngine.getDatabaseConfig().getLong(CONFIG_LAST_TRANSMITTED_ID, 0L);
            JSONArray entries = readEntries(databaseEngine, lastId);
            if (entries.isEmpty()) {
                return;
            }
            JSONObject request = new JSONObject();
            request.put("entries", entries);
            centralServerEngine.genericRequest(GlobalServiceNames.CentralServer.CustomerLogs, "transmit", request);
            // Example: with 500 stored and 200 matching rows whose IDs run up to 700, this stores
            // 700. Any further rows are sent by later runs, one batch per run.
            long newLastId = entries.getJSONObject(entries.length() - 1).getLong("id");
            databaseEngine.getDatabaseConfig().setLong(CONFIG_LAST_TRANSMITTED_ID, newLastId);
        } catch (Exception e) {
            // Nicht als Warnung loggen, sonst würde jeder Fehlversuch selbst übertragen
            LOG.debug("Die Logs konnten nicht an den Zentralserver übertragen werden: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Each row becomes a JSON object with the timestamp in epoch milliseconds. A SQL NULL read
     * through getString or getObject is put as null, which org.json treats as removing the key, so
     * absent values are left out. The connection, statement and result set are all closed by
     * try-with-resources.
     */
    static JSONArray readEntries(DatabaseEngine databaseEngine, long lastId) throws SQLException {
        JSONArray entries = new JSONArray();
        try (Connection c = databaseEngine.getConnection(); PreparedStatement ps = c.prepareStatement(SQL)) {
            ps.setLong(1, lastId);
            ps.setInt(2, BATCH_SIZE);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    JSONObject entry = new JSONObject();
                    entry.put("id", rs.getLong("id"));
                    entry.put("time", rs.getTimestamp("log_timestamp").getTime());
                    entry.put("clientUUID", rs.getString("client_uuid"));
                    entry.put("employeeId", rs.getObject("employee_id"));
                    entry.put("companyCode", rs.getObject("company_code"));
                    entry.put("hostname", rs.getString("hostname"));
                    entry.put("logger", rs.getString("logger"));
                    entry.put("thread", rs.getString("thread"));
                    entry.put("level", rs.getString("level"));
                    entry.put("message", rs.getString("message"));
                    entry.put("exception", rs.getString("exception"));
                    entries.put(entry);
                }
            }
        }
        return entries;
    }
}
