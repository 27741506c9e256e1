/*
 * Represents one registered employee client of the message system. It holds the client and login
 * sessions, the login time and the current presence state, and pushes messages and presence states
 * to the client as asynchronous "message" requests. After registration, sendPreRegisterMessages
 * publishes the client's own state and sends it the states of colleagues in the same company. It
 * then replays undelivered messages and marks each one received only once it was handed to the
 * client session.
 */
package de.pridanex.core.message;

import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.bravania.shared.dto.message.MessageDto;
import de.bravania.shared.dto.message.PresenceStateDto;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ein beim Nachrichtensystem registrierter Mitarbeiter-Client. Nachrichten und Präsenz-Status
 * werden über die ClientSession an den Client gesendet.
 */
class MessageClient {

    private static final Logger LOG = LoggerFactory.getLogger(MessageClient.class);

    /** So viele der letzten Nachrichten werden bei der Registrierung auf Unzugestelltes geprüft */
    static final int PRE_REGISTER_MESSAGE_LIMIT = 100;

    private final MessageEngineImpl messageEngine;
    private final ClientSession clientSession;
    private final LoginSession loginSession;
    private final long loginTime;
    /**
     * Volatile, so a state set by one thread is seen when other clients read the field directly in
     * sendPreRegisterMessages.
     */
    private volatile PresenceStateDto presenceState;

    MessageClient(MessageEngineImpl messageEngine, ClientSession clientSession, LoginSession loginSession, PresenceStateDto presenceState) {
        this.messageEngine = messageEngine;
        this.clientSession = clientSession;
        this.loginSession = loginSession;
        this.presenceState = presenceState;
        this.loginTime = System.currentTimeMillis();
    }

    ClientSession getClientSession() {
        return clientSession;
    }

    LoginSession getLoginSession() {
        return loginSession;
    }

    long getLoginTime() {
        return loginTime;
    }

    void setPresenceState(PresenceStateDto presenceState) {
        this.presenceState = presenceState;
    }

    /**
     * Nach der Registrierung: den eigenen Status den Kollegen bekannt machen, dem Client die Status
     * der angemeldeten Kollegen seiner Firma und die noch nicht zugestellten Nachrichten senden.
     */
    void sendPreRegisterMessages() {
        try {
            // An IllegalArgumentException from the engine only skips publishing the own state; the
            // rest of the registration still runs.
            messageEngine.setPresenceState(this, presenceState);
        } catch (IllegalArgumentException e) {
            LOG.warn("Präsenz-Status der Registrierung wird nicht verteilt: " + e.getLocalizedMessage());
        }

        int companyCode = loginSession.getMitarbeiter().getCompanyCode();
        // Only colleagues with the same company code get through, and colleagues whose state is
        // null are skipped by sendPresenceState.
        for (MessageClient other : messageEngine.getLoggedMessageClients()) {
            if (other != this && other.getLoginSession().getMitarbeiter().getCompanyCode() == companyCode) {
                sendPresenceState(other.presenceState);
            }
        }

        int mitarbeiterId = loginSession.getMitarbeiter().getId();
        List<MessageDto> messages;
        try {
            // Only the newest PRE_REGISTER_MESSAGE_LIMIT log entries are checked, so an
            // undelivered message older than that is not resent here; a read failure ends the
            // method after the presence states were already sent.
            messages = messageEngine.getMessageDAO().getMessageLogByMitarbeiterId(mitarbeiterId, PRE_REGISTER_MESSAGE_LIMIT, 0);
        } catch (RuntimeException e) {
            LOG.error("Die nicht zugestellten Nachrichten konnten nicht gelesen werden", e);
            return;
        }
        // Das Log liefert die neuesten zuerst; zugestellt wird in der Reihenfolge des Versands
        for (int i = messages.size() - 1; i >= 0; i--) {
            MessageDto message = messages.get(i);
            // Only messages owned by this employee and not yet received are sent. Example: a log
            // of m3, m2, m1 (newest first) is delivered as m1, m2, m3.
            if (message.getOwner() == mitarbeiterId && message.getReceiveTime() == null) {
                sendMessage(message);
            }
        }
    }

    void sendMessage(MessageDto message) {
        // The receive time is set before sending so the JSON carries it. It is stored only if send
        // succeeded; on failure the DTO keeps the time while the database does not.
        message.setReceiveTime(new Date());
        if (send("receiveMessage", new JSONObject().put("message", message.toJSON()))) {
            try {
                messageEngine.getMessageDAO().setReceiveTime(message.getId(), message.getReceiveTime());
            } catch (SQLException e) {
                LOG.error("Die Empfangszeit der Nachricht " + message.getId() + " konnte nicht gespeichert werden", e);
            }
        }
    }

    void sendPresenceState(PresenceStateDto presenceState) {
        if (presenceState != null) {
            send("receivePresenceState", new JSONObject().put("messageUserPresenceState", presenceState.toJSON()));
        }
    }

    /** @return ob die Nachricht an den Client übergeben wurde */
    private boolean send(String method, JSONObject params) {
        try {
            // True means the request was handed to the session asynchronously, not that the client
            // processed it; a GenericException or RuntimeException turns into false with a
            // warning.
            clientSession.sendGenericMessageAsyncWithoutReturn(GenericRequest.build("message", method, params));
            return true;
        } catch (GenericException | RuntimeException e) {
            LOG.warn("Nachricht '" + method + "' konnte nicht an " + loginSession.getMitarbeiter().getFullName() + " zugestellt werden"
                    + clientSession.getLogIdentSuffix() + ": " + e.getLocalizedMessage());
            return false;
        }
    }
}
