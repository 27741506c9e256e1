/*
 * Counts client sessions and their login sessions on every pull. A Continuous pull returns null
 * unless a count changed since the previous pull of any interval, while EarlyDaily also adds
 * version, build and start data. The last counts are shared across all intervals, and the method
 * is synchronized to keep them consistent.
 */
package de.pridanex.core.status.appender;

import de.pridanex.api.client.ClientSession;
import de.pridanex.api.status.StatusAppender;
import de.pridanex.core.ServerContext;
import de.pridanex.core.statics.ServerConstants;

import java.time.format.DateTimeFormatter;

import org.json.JSONObject;

/**
 * Status-Appender "core": einmal täglich Version und Start des Servers, laufend die Anzahl der
 * verbundenen Clients und angemeldeten Benutzer, sobald sie sich geändert hat.
 */
public class CoreAppender implements StatusAppender {

    private final ServerContext context;

    /**
     * Starting at -1 makes the first pull count as a change, even with zero clients.
     */
    private int lastClients = -1;
    private int lastLogins = -1;

    public CoreAppender(ServerContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "core";
    }

    @Override
    public synchronized JSONObject pullStatus(Interval interval) {
        int clients = 0;
        int logins = 0;
        for (ClientSession clientSession : context.getClientEngine().getClientSessions()) {
            clients++;
            logins += clientSession.getLoginSessions().size();
        }
        // For example, after 3 clients with 4 logins, a pull that finds 3 clients with 5 logins
        // counts as changed.
        boolean changed = clients != lastClients || logins != lastLogins;
        // The baseline is updated on every interval, so a daily pull also resets the comparison
        // for the next Continuous pull.
        lastClients = clients;
        lastLogins = logins;

        if (interval == Interval.Continuous && !changed) {
            return null;
        }
        JSONObject data = new JSONObject();
        data.put("clients", clients);
        data.put("logins", logins);
        // Intervals other than Continuous and EarlyDaily still receive the two counts, but without
        // the extra fields.
        if (interval == Interval.EarlyDaily) {
            data.put("version", ServerConstants.VERSION.toString());
            data.put("build", ServerConstants.BUILD);
            data.put("api.build", ServerConstants.API_BUILD);
            data.put("up.since", context.getUpSince().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
            data.put("last.execution.flag", context.getLastExecutionFlag());
        }
        return data;
    }
}
