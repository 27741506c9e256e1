/*
 * Gathers JSON status from the registered StatusAppenders and pushes it to the status clients and
 * to the central server. startEngine schedules a daemon timer that fires one minute after start
 * and then every minute. Each run pulls Continuous data and, once per calendar day at or after
 * EARLY_DAILY_FROM, also EarlyDaily data. Clients join through the generic "register" method of
 * this module and leave on "unregister" or when their session closes. The client and appender
 * lists are copy-on-write, so timer, request and session-callback threads can iterate them while
 * others change them.
 */
package de.pridanex.core.status;

import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.ClientSessionListener;
import de.pridanex.api.client.LoginSession;
import de.pridanex.api.status.StatusAppender;
import de.pridanex.core.ServerContext;
import de.pridanex.core.central.CentralServerEngine;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.StateException;
import de.pridanex.core.generic.GenericServlet;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.generic.JSONMethodResponse;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericServletResponse;
import de.lanvotix.generic.GlobalServiceNames;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fragt die {@link StatusAppender} ab (laufend jede Minute, einmal täglich ab dem frühen Morgen
 * zusätzlich mit {@link StatusAppender.Interval#EarlyDaily}) und meldet die gesammelten Daten an die
 * Statusclients und den Zentralserver. Statusclients melden sich über das Modul "status" an.
 */
public class StatusEngineImpl extends AbstractServerEngine implements ServerStatusEngine, GenericServlet, ClientSessionListener {

    private static final Logger LOG = LoggerFactory.getLogger(StatusEngineImpl.class);

    /**
     * Name under which initEngine registers this engine as receiver, and the module named in the
     * requests sent to status clients.
     */
    static final String MODULE = "status";

    /**
     * 60,000 ms, used both as the first delay and as the period.
     */
    private static final long PULL_INTERVAL = 60 * 1000L;

    /** Ab dieser Uhrzeit wird täglich einmal der EarlyDaily-Status gesammelt */
    static final LocalTime EARLY_DAILY_FROM = LocalTime.of(5, 0);

    private final ServerContext serverContext;
    private final List<StatusAppender> appenders = new CopyOnWriteArrayList<>();
    private final List<ClientSession> statusClients = new CopyOnWriteArrayList<>();
    /**
     * Created by startEngine and cancelled by shutdownEngine.
     */
    private Timer timer;
    /**
     * Date of the last EarlyDaily run, null until the first run, so the first check at or after
     * 05:00 is always due; read and written only in the synchronized isEarlyDailyDue.
     */
    private LocalDate lastEarlyDaily;

    public StatusEngineImpl(ServerContext serverContext) {
        this.serverContext = serverContext;
    }

    @Override
    public String getEngineName() {
        return "Status-Engine";
    }

    @Override
    public void initEngine() throws EngineException, StateException {
        setEngineState(EngineState.INITIALIZING);
        // Generic requests for the "status" module are then routed to genericServletRequest.
        serverContext.getGenericMessageReceiverContext().setGenericServerMessageReceiver(MODULE, this);
        setEngineState(EngineState.INITIALIZED);
    }

    @Override
    public void startEngine() throws EngineException, StateException {
        setEngineState(EngineState.STARTING);
        // A daemon timer, so it does not keep the JVM alive; its single thread runs pullAndSend
        // one run at a time.
        timer = new Timer("StatusEngine", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                pullAndSend();
            }
        }, PULL_INTERVAL, PULL_INTERVAL);
        setEngineState(EngineState.STARTED);
    }

    @Override
    public void shutdownEngine() throws StateException {
        setEngineState(EngineState.STOPPING);
        if (timer != null) {
            // Stops all further runs; a run already in progress completes.
            timer.cancel();
        }
        setEngineState(EngineState.STOPPED);
    }

    @Override
    public void addStatusAppender(StatusAppender appender) {
        // Each appender is added once, as judged by equals.
        if (!appenders.contains(appender)) {
            appenders.add(appender);
        }
    }

    @Override
    public void sendPowerstate(int powerstate) {
        // Sent at once on each call rather than on the timer; a failure at one client is logged
        // and the other clients still get the message.
        JSONObject params = new JSONObject().put("powerstate", powerstate);
        for (ClientSession statusClient : statusClients) {
            try {
                statusClient.sendGenericMessageAsyncWithoutReturn(GenericRequest.build(MODULE, "powerstate", params));
            } catch (GenericException | RuntimeException e) {
                LOG.warn("Der Statusclient " + statusClient.getLogIdent() + " konnte nicht über den Betriebszustand informiert werden: " + e.getLocalizedMessage());
            }
        }
        sendToCentralServer("powerstate", params);
    }

    /**
     * Sammelt die Daten aller Appender für das Intervall; Appender ohne Daten fehlen im Ergebnis.
     */
    JSONObject pullStatus(StatusAppender.Interval interval) {
        JSONObject status = new JSONObject();
        for (StatusAppender appender : appenders) {
            try {
                // A null result means no data for this interval, so the appender's name is left
                // out; an exception is logged and the other appenders are still asked.
                JSONObject data = appender.pullStatus(interval);
                if (data != null) {
                    status.put(appender.getName(), data);
                }
            } catch (RuntimeException e) {
                LOG.error("Fehler beim Abfragen des StatusAppenders '" + appender.getName() + "'", e);
            }
        }
        return status;
    }

    /**
     * EarlyDaily ist einmal am Tag fällig, beim ersten Abfragen ab {@link #EARLY_DAILY_FROM}.
     */
    synchronized boolean isEarlyDailyDue(LocalDate today, LocalTime now) {
        // Example: with lastEarlyDaily set to yesterday, 04:59 gives false, 05:00 gives true and
        // records today, and 05:01 then gives false; a server started at 14:00 gets its run on the
        // first check.
        if (now.isBefore(EARLY_DAILY_FROM) || today.equals(lastEarlyDaily)) {
            return false;
        }
        lastEarlyDaily = today;
        return true;
    }

    private void pullAndSend() {
        sendStatus(StatusAppender.Interval.Continuous);
        // Continuous goes out first, then EarlyDaily as a separate message with its own interval
        // name.
        if (isEarlyDailyDue(LocalDate.now(), LocalTime.now())) {
            sendStatus(StatusAppender.Interval.EarlyDaily);
        }
    }

    /** Sendet die gesammelten Daten an die Statusclients und den Zentralserver und gibt sie zurück */
    private JSONObject sendStatus(StatusAppender.Interval interval) {
        JSONObject status = pullStatus(interval);
        // An empty result is sent to neither clients nor the central server, but getStatus still
        // returns it as an empty object.
        if (status.isEmpty()) {
            return status;
        }
        // Shape sent: {"interval": interval name, "status": {appender name: appender data}}.
        JSONObject params = new JSONObject().put("interval", interval.name()).put("status", status);
        for (ClientSession statusClient : statusClients) {
            try {
                statusClient.sendGenericMessageAsyncWithoutReturn(GenericRequest.build(MODULE, "status", params));
            } catch (GenericException | RuntimeException e) {
                LOG.warn("Der Status konnte nicht an den Statusclient " + statusClient.getLogIdent() + " gesendet werden: " + e.getLocalizedMessage());
            }
        }
        sendToCentralServer("pushStatus", params);
        return status;
    }

    private void sendToCentralServer(String function, JSONObject params) {
        CentralServerEngine centralServerEngine = serverContext.getCentralServerEngine();
        // With no central engine, or one that is not started, the data goes only to the status
        // clients.
        if (centralServerEngine == null || !centralServerEngine.isStarted()) {
            return;
        }
        try {
            centralServerEngine.genericRequest(GlobalServiceNames.CentralServer.PridaNexService, function, params);
        } catch (Exception e) {
            LOG.warn("Der Status konnte nicht an den Zentralserver gemeldet werden: " + e.getLocalizedMessage());
            LOG.debug(e.getLocalizedMessage(), e);
        }
    }

    @Override
    public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException {
        ClientSession clientSession = parameter.getClientSession();
        switch (method) {
            case "register":
                // Registering needs a client session, because pushes go out through it.
                if (clientSession == null) {
                    throw new GenericException("Statusclients melden sich über eine Client-Verbindung an");
                }
                if (!statusClients.contains(clientSession)) {
                    statusClients.add(clientSession);
                    // The listener lets sessionClosed drop the client when its connection ends.
                    clientSession.addClientSessionListener(this);
                    LOG.debug("Statusclient angemeldet: " + clientSession.getLogIdent());
                }
                return GenericServletResponse.VOID;
            case "unregister":
                // Reuses the close path, which removes both the listener and the list entry.
                sessionClosed(clientSession);
                return GenericServletResponse.VOID;
            case "getStatus":
                JSONMethodResponse response = new JSONMethodResponse();
                // Was die Abfrage den Appendern entnimmt, bekommen auch die Statusclients und der Zentralserver
                response.put("status", sendStatus(StatusAppender.Interval.Continuous));
                return response;
            default:
                throw new GenericException("Unbekannte Methode " + method);
        }
    }

    @Override
    public void userLoggedIn(ClientSession clientSession, LoginSession loginSession) {
        // do nothing
    }

    @Override
    public void userLoggedOut(ClientSession clientSession, LoginSession loginSession) {
        // do nothing
    }

    @Override
    public void sessionClosed(ClientSession clientSession) {
        // Removing a session that is not registered leaves the list unchanged.
        clientSession.removeClientSessionListener(this);
        statusClients.remove(clientSession);
    }
}
