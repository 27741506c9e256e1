/*
 * Serializable snapshot of a client session, holding the connection start time and the list of
 * login sessions, for restoring the session on reconnect.
 */
package de.pridanex.core.client;

import de.pridanex.api.client.LoginSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Die beim Abbruch einer Verbindung gespeicherte Sitzung eines Clients, die ein nachfolgendes
 * Reconnect wiederherstellt.
 */
class ClientSessionPersistenceData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Date conntectedSince;
    private List<LoginSession> loginSessions = new ArrayList<>();

    Date getConntectedSince() {
        return conntectedSince;
    }

    void setConntectedSince(Date conntectedSince) {
        this.conntectedSince = conntectedSince;
    }

    List<LoginSession> getLoginSessions() {
        return loginSessions;
    }

    /**
     * Copies only the map's values. The integer keys are dropped, and the list order follows the
     * map's iteration order.
     */
    void setLoginSessions(Map<Integer, LoginSession> loginSessions) {
        this.loginSessions = new ArrayList<>(loginSessions.values());
    }
}
