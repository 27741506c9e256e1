/*
 * Runs the server side of an internal messaging and presence service: it takes client requests by
 * method name, persists chat messages through the message DAO and pushes them and presence changes
 * to recipients who are currently online. Each registered client is held as a MessageClient
 * indexed twice, by login session and by employee id, and every request handler looks the caller
 * up by login session. initEngine hooks the engine into the generic receiver context, and
 * startEngine sets the STARTED state that each handler checks before doing anything. register
 * attaches the engine as a session listener, so that a closed session or a logout still leads to
 * disconnect. disconnect broadcasts an offline state to the same company and clears both indexes.
 */
package de.pridanex.core.message;

import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.ClientSessionListener;
import de.pridanex.api.client.LoginSession;
import de.pridanex.core.ServerContext;
import de.pridanex.core.db.entity.MessageDAO;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.StateException;
import de.pridanex.core.generic.GenericServlet;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.generic.JSONMethodResponse;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;
import de.bravania.shared.communication.generic.server.message.ServerMessageServiceConstants;
import de.bravania.shared.dto.EmployeeDto;
import de.bravania.shared.dto.message.MessageDto;
import de.bravania.shared.dto.message.PresenceStateDto;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageEngineImpl extends AbstractServerEngine implements MessageEngine, GenericServlet, ServerMessageServiceConstants,
    ClientSessionListener {

  /**
   * The logger is named after the MessageEngine interface, not this class, so its output appears
   * under that name.
   */
  private static final Logger LOG = LoggerFactory.getLogger(MessageEngine.class);

  /**
   * Holds one client per login session. The synchronized wrapper makes single calls atomic, but
   * iterating its values still needs a lock on the map, which getLoggedMessageClients takes.
   */
  private Map<LoginSession, MessageClient> loginSessionClients = Collections.synchronizedMap(new HashMap<>());
  /**
   * Second index, keyed by employee id. register refuses a second registration for an id, so each
   * employee has at most one live client here. Entries are added and removed together with the
   * login-session map.
   */
  private Map<Integer, MessageClient> mitarbeiterClients = Collections.synchronizedMap(new HashMap<>());

  private ServerContext server;
  private MessageDAO messageDAO;

  /**
   * A cached pool creates threads on demand. It runs pre-register delivery off the request thread
   * and backs executeCommand.
   */
  private ExecutorService threadPool = Executors.newCachedThreadPool();

  public MessageEngineImpl(ServerContext server) {
    this.server = server;
    // The DAO is fetched once, so the server context's database engine must already be available
    // when the engine is constructed.
    this.messageDAO = server.getDatabaseEngine().getDaoFactory().getMessageDAO();
  }

  @Override
  public String getEngineName() {
    return "Message-Engine";
  }

  @Override
  public void initEngine() throws EngineException, StateException {
    setEngineState(EngineState.INITIALIZING);
    // Registering under the key "message" routes generic requests for that service into
    // genericServletRequest.
    server.getGenericMessageReceiverContext().setGenericServerMessageReceiver("message", this);
    setEngineState(EngineState.INITIALIZED);
  }

  @Override
  public void startEngine() throws EngineException, StateException {
    // Starting only changes the state. Until it reaches STARTED, every handler rejects requests.
    setEngineState(EngineState.STARTING);
    setEngineState(EngineState.STARTED);
  }

  @Override
  public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException {
    JSONObject params = parameter.getRequestParameter();
    ClientSession clientSession = parameter.getClientSession();
    LoginSession loginSession = parameter.getLoginSession();
    try {
      switch (method) {
        case "register":
          return register(clientSession, loginSession, params);
        case "sendMessage":
          return sendMessage(clientSession, loginSession, params);
        case "sendGlobalMessage":
          return sendGlobalMessage(clientSession, loginSession, params);
        case "setPresenceState":
          return setPresenceState(clientSession, loginSession, params);
        case "getHistory":
          return getHistory(clientSession, loginSession, params);
        case "getMessageLog":
          return getMessageLog(clientSession, loginSession, params);
        case "disconnect":
          return disconnect(clientSession, loginSession, params);
        default:
          throw new GenericException("Unbekannte Methode " + method);
      }
    } catch (RuntimeException e) {
      LOG.error("Fehler während der Verarbeitung der Nachricht", e);
      throw new GenericException(e);
    }
  }

  @Override
  public void userLoggedIn(ClientSession clientSession, LoginSession loginSession) {
    // do nothing
  }

  @Override
  public void sessionClosed(ClientSession clientSession) {
    // The listener is detached first. Then every registration whose client session is this exact
    // object, compared by identity, is collected and disconnected. A client session can carry more
    // than one login session, so more than one match is possible.
    clientSession.removeClientSessionListener(this);
    List<MessageClient> foundCliens = new ArrayList<>();
    for (MessageClient clientMessageClient : getLoggedMessageClients()) {
      if (clientMessageClient.getClientSession() == clientSession) {
        foundCliens.add(clientMessageClient);
      }
    }
    for (MessageClient messageClient : foundCliens) {
      LOG.warn("Verwaiste nicht abgemeldete Message-Session wird entfernt" + messageClient.getClientSession().getLogIdentSuffix());
      disconnect(messageClient);
    }
  }

  @Override
  public void userLoggedOut(ClientSession clientSession, LoginSession loginSession) {    
    // Acts only if this login session had registered. Otherwise the logout is ignored.
    MessageClient messageClient = loginSessionClients.get(loginSession);
    if (messageClient != null) {
      LOG.warn("Nicht korrekt abgemeldete Message-Session wird entfernt" + messageClient.getClientSession().getLogIdentSuffix());
      disconnect(messageClient);
    }
  }

  protected Collection<MessageClient> getLoggedMessageClients() {
    synchronized (loginSessionClients) {
      // The values are copied while holding the map's lock, and callers iterate the copy. This
      // lets disconnect remove entries mid-loop without a ConcurrentModificationException.
      return Collections.unmodifiableCollection(new ArrayList<>(loginSessionClients.values()));
    }
  }

  protected MessageDAO getMessageDAO() {
    return messageDAO;
  }

  protected void executeCommand(Runnable command) {
    // Runs the command asynchronously on the shared cached pool.
    threadPool.execute(command);
  }

  /**
   * Synchronized on the engine, so two concurrent registrations cannot both pass the duplicate
   * checks before either one is stored.
   */
  private synchronized GenericServletResponse register(ClientSession clientSession, LoginSession loginSession, JSONObject params)
      throws GenericException {
    if (!isStarted()) {
      throw new GenericException("Das Nachrichtensystem wurde nicht gestartet");
    }
    if (!params.has("messageUserPresenceState")) {
      throw new GenericException("Falsche Parameter");
    }
    EmployeeDto mitarbeiter = loginSession.getMitarbeiter();
    if (mitarbeiter == null) {
      throw new GenericException("Das Nachrichtensystem benötigt einen Mitarbeiterdatensatz");
    }
    // The presence state is parsed before the duplicate checks. Malformed JSON therefore fails
    // here with a runtime exception, which the dispatcher wraps.
    PresenceStateDto presenceState = PresenceStateDto.parseMessage(params.getJSONObject("messageUserPresenceState"));
    if (loginSessionClients.containsKey(loginSession)) {
      throw new GenericException("Diese LoginSession ist bereits angemeldet");
    }
    if (mitarbeiterClients.containsKey(mitarbeiter.getId())) {
      throw new GenericException("Die angegebene Mitarbeiter-ID ist bereits angemeldet");
    }
    // Needed so that sessionClosed and userLoggedOut can remove this registration if the client
    // never calls disconnect.
    clientSession.addClientSessionListener(this);
    LOG.debug(mitarbeiter.getFullName() + " (Firma " + mitarbeiter.getCompanyCode() + ") führt die Registrierung durch. "
        + presenceState);
    MessageClient messageClient = new MessageClient(this, clientSession, loginSession, presenceState);
    loginSessionClients.put(loginSession, messageClient);
    mitarbeiterClients.put(mitarbeiter.getId(), messageClient);
    // Pre-register messages are sent on the pool, so the VOID response returns without waiting for
    // them.
    threadPool.execute(() -> messageClient.sendPreRegisterMessages());
    return GenericServletResponse.VOID;
  }

  private GenericServletResponse sendMessage(ClientSession clientSession, LoginSession loginSession, JSONObject params)
      throws GenericException {
    if (!isStarted()) {
      throw new GenericException("Das Nachrichtensystem wurde nicht gestartet");
    }
    if (!params.has("message")) {
      throw new GenericException("Falsche Parameter");
    }

    MessageClient messageClient = loginSessionClients.get(loginSession);
    if (messageClient == null) {
      throw new GenericException("Die angegebene LoginSession wurde nocht nicht registiert");
    }

    try {
      MessageDto message = MessageDto.parseMessage(params.getJSONObject("message"));
      // A client may only send as its own registered employee. The sender field in the payload
      // must equal that employee's id.
      if (message.getSender() != messageClient.getLoginSession().getMitarbeiter().getId()) {
        throw new GenericException("Es dürfen nur Nachrichten im eigenen Namen versendet werden");
      }
      // An owner of 0 is treated as no recipient.
      if (message.getOwner() == 0) {
        throw new GenericException("Kein Ziel angegeben");
      }
      if (message.getMessage() == null || "".equals(message.getMessage())) {
        throw new GenericException("Leere Nachrichten werden nicht versendet");
      }
      // Id and timestamps from the client are discarded. The stored row gets the current send
      // time, and its generated id is written back before delivery.
      message.setId(0);
      message.setSendTime(new Date());
      message.setReceiveTime(null);
      message.setSeenTime(null);
      int messageId = messageDAO.insert(message);
      message.setId(messageId);

      // The message is stored whether or not the recipient is online. It is pushed live only if
      // the recipient has a registered client.
      MessageClient receiverClient = mitarbeiterClients.get(message.getOwner());
      if (receiverClient != null) {
        receiverClient.sendMessage(message);
      }
    } catch (SQLException e) {
      LOG.error("Fehler beim Speichern der Daten in der Datenbank", e);
      throw new GenericException(e);
    }
    return GenericServletResponse.VOID;
  }

  private GenericServletResponse sendGlobalMessage(ClientSession clientSession, LoginSession loginSession, JSONObject params)
      throws GenericException {
    if (!isStarted()) {
      throw new GenericException("Das Nachrichtensystem wurde nicht gestartet");
    }
    if (!params.has("message") || !params.has("companyCode") || !params.has("offlineContacts")) {
      throw new GenericException("Falsche Parameter");
    }

    MessageClient messageClient = loginSessionClients.get(loginSession);
    if (messageClient == null) {
      throw new GenericException("Die angegebene LoginSession wurde nocht nicht registiert");
    }

    int companyCode = params.getInt("companyCode");
    boolean offlineContacts = params.getBoolean("offlineContacts");
    // A global message can only target the sender's own company.
    if (messageClient.getLoginSession().getMitarbeiter().getCompanyCode() != companyCode) {
      throw new GenericException("Die Firma passt nicht zum Client");
    }

    try {
      MessageDto message = MessageDto.parseMessage(params.getJSONObject("message"));
      if (message.getSender() != messageClient.getLoginSession().getMitarbeiter().getId()) {
        throw new GenericException("Es dürfen nur Nachrichten im eigenen Namen versendet werden");
      }
      if (message.getMessage() == null || "".equals(message.getMessage())) {
        throw new GenericException("Leere Nachrichten werden nicht versendet");
      }

      // Each valid employee of the company except the sender gets a separate copy owned by them.
      // Example: employees 5, 7 and 9, sender 5, offlineContacts false, only 7 online: one row is
      // inserted and pushed to 7, and 9 gets nothing.
      List<EmployeeDto> employees = server.getDatabaseEngine().getDaoFactory().getMitarbeiterDAO().getValidMitarbeiters(companyCode);
      for (EmployeeDto employee : employees) {
        if (employee.getId() == message.getSender()) {
          continue;
        }
        // Only sender, title, text and type are copied. Id and timestamps are set below, per
        // recipient.
        MessageDto copyOfMessage = new MessageDto();
        copyOfMessage.setSender(message.getSender());
        copyOfMessage.setTitle(message.getTitle());
        copyOfMessage.setMessage(message.getMessage());
        copyOfMessage.setType(message.getType());
        copyOfMessage.setOwner(employee.getId());

        MessageClient receiverClient = mitarbeiterClients.get(copyOfMessage.getOwner());
        // With offlineContacts true, offline employees also get a stored row, which is never
        // pushed live. Otherwise only online recipients cause an insert.
        if (receiverClient != null || offlineContacts) {
          copyOfMessage.setId(0);
          copyOfMessage.setSendTime(new Date());
          copyOfMessage.setReceiveTime(null);
          copyOfMessage.setSeenTime(null);
          int messageId = messageDAO.insert(copyOfMessage);
          copyOfMessage.setId(messageId);

          if (receiverClient != null) {
            receiverClient.sendMessage(copyOfMessage);
          }
        }

      }
    } catch (SQLException e) {
      LOG.error("Fehler beim Speichern der Daten in der Datenbank", e);
      throw new GenericException(e);
    }
    return GenericServletResponse.VOID;
  }

  private GenericServletResponse getHistory(ClientSession clientSession, LoginSession loginSession, JSONObject params)
      throws GenericException {
    if (!isStarted()) {
      throw new GenericException("Das Nachrichtensystem wurde nicht gestartet");
    }
    if (!params.has("employeeId") || !params.has("time-from") || !params.has("time-to")) {
      throw new GenericException("Falsche Parameter");
    }

    MessageClient messageClient = loginSessionClients.get(loginSession);
    if (messageClient == null) {
      throw new GenericException("Die angegebene LoginSession wurde nocht nicht registiert");
    }

    // Employee A is always the caller, so only conversations involving the caller can be read. The
    // bounds are epoch milliseconds.
    int mitarbeiterA = messageClient.getLoginSession().getMitarbeiter().getId();
    int mitarbeiterB = params.getInt("employeeId");
    Date from = new Date(params.getLong("time-from"));
    Date to = new Date(params.getLong("time-to"));

    List<MessageDto> messages = messageDAO.getMessageHistoryByMitarbeiterIdsBetweenDates(mitarbeiterA, mitarbeiterB, from, to);
    JSONMethodResponse response = new JSONMethodResponse();
    JSONArray messagesArray = new JSONArray();
    response.put("messages", messagesArray);
    for (MessageDto message : messages) {
      messagesArray.put(message.toJSON());
    }
    return response;
  }

  private GenericServletResponse getMessageLog(ClientSession clientSession, LoginSession loginSession, JSONObject params)
      throws GenericException {
    if (!isStarted()) {
      throw new GenericException("Das Nachrichtensystem wurde nicht gestartet");
    }
    if (!params.has("limit") || !params.has("next-after")) {
      throw new GenericException("Falsche Parameter");
    }

    MessageClient messageClient = loginSessionClients.get(loginSession);
    if (messageClient == null) {
      throw new GenericException("Die angegebene LoginSession wurde nocht nicht registiert");
    }

    int mitarbeiterId = messageClient.getLoginSession().getMitarbeiter().getId();
    int limit = params.getInt("limit");
    int nextAfterMessageId = params.getInt("next-after");

    // Fetches one row more than requested to detect a further page. Example: limit 20 and the DAO
    // returns 21, so the last is dropped and hasNext is true. If it returns 20, hasNext stays
    // false. "next-after" is passed on as the message-id cursor.
    List<MessageDto> messages = messageDAO.getMessageLogByMitarbeiterId(mitarbeiterId, limit + 1, nextAfterMessageId);
    boolean hasNext = false;
    if (messages.size() > limit) {
      messages.remove(messages.size() - 1);
      hasNext = true;
    }

    JSONMethodResponse response = new JSONMethodResponse();
    JSONArray messagesArray = new JSONArray();
    response.put("messages", messagesArray);
    for (MessageDto message : messages) {
      messagesArray.put(message.toJSON());
    }
    response.put("hasNext", hasNext);
    return response;
  }

  private GenericServletResponse setPresenceState(ClientSession clientSession, LoginSession loginSession, JSONObject params)
      throws GenericException {
    if (!isStarted()) {
      throw new GenericException("Das Nachrichtensystem wurde nicht gestartet");
    }
    if (!params.has("messageUserPresenceState")) {
      throw new GenericException("Falsche Parameter");
    }

    MessageClient messageClient = loginSessionClients.get(loginSession);
    if (messageClient == null) {
      throw new GenericException("Die angegebene LoginSession wurde nocht nicht registiert");
    }

    PresenceStateDto presenceState = PresenceStateDto.parseMessage(params.getJSONObject("messageUserPresenceState"));
    // A client may change only its own presence, and only within its own company.
    if (messageClient.getLoginSession().getMitarbeiter().getId() != presenceState.getMitarbeiterId()) {
      throw new GenericException("Es darf nur der eigene Präsenz-Status geändert werden");
    }
    if (messageClient.getLoginSession().getMitarbeiter().getCompanyCode() != presenceState.getFirma()) {
      throw new GenericException("Die Firma passt nicht zum Client");
    }

    setPresenceState(messageClient, presenceState);
    return GenericServletResponse.VOID;
  }

  protected void setPresenceState(MessageClient messageClient, PresenceStateDto presenceState) {
    // Only states 1, 2, 3, 4 and 9 are accepted. State 0 is what disconnect broadcasts as offline,
    // so it cannot be set through this path. Anything else throws.
    switch (presenceState.getState()) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 9:
        messageClient.setPresenceState(presenceState);
        // onlineSince is derived from the client's login time, replacing any value the client
        // sent, before the state is broadcast.
        presenceState.setOnlineSince(new Date(messageClient.getLoginTime()));
        LOG.debug(messageClient.getLoginSession().getMitarbeiter().getFullName() + " (Firma "
            + messageClient.getLoginSession().getMitarbeiter().getCompanyCode() + ") wechselt den Präsenzstatus: "
            + presenceState);

        // Broadcast goes to every other registered client of the same company. The changing client
        // itself is excluded by identity.
        for (MessageClient otherMessageClient : getLoggedMessageClients()) {
          if (otherMessageClient.getLoginSession().getMitarbeiter().getCompanyCode() == messageClient.getLoginSession()
              .getMitarbeiter().getCompanyCode() && otherMessageClient != messageClient) {
            otherMessageClient.sendPresenceState(presenceState);
          }
        }
        break;
      default:
        throw new IllegalArgumentException("Unbekannter oder unerlaubter Präsenz-Status: " + presenceState.getState());
    }

  }

  private GenericServletResponse disconnect(ClientSession clientSession, LoginSession loginSession, JSONObject params)
      throws GenericException {
    if (!isStarted()) {
      throw new GenericException("Das Nachrichtensystem wurde nicht gestartet");
    }
    if (!params.has("messageUserPresenceState")) {
      throw new GenericException("Falsche Parameter");
    }

    // The presence parameter is required above but not read. The offline state is built in
    // disconnect(MessageClient).
    MessageClient messageClient = loginSessionClients.get(loginSession);
    if (messageClient == null) {
      throw new GenericException("Die angegebene LoginSession wurde nocht nicht registiert");
    }

    disconnect(messageClient);
    return null;
  }

  private void disconnect(MessageClient messageClient) {
    // Builds an offline presence state 0 for this employee, with no status message.
    PresenceStateDto offline = new PresenceStateDto();
    offline.setFirma(messageClient.getLoginSession().getMitarbeiter().getCompanyCode());
    offline.setMitarbeiterId(messageClient.getLoginSession().getMitarbeiter().getId());
    offline.setMessage(null);
    // 0 = offline
    offline.setState(0);
    LOG.info(messageClient.getLoginSession().getMitarbeiter().getFullName() + " (Firma "
        + messageClient.getLoginSession().getMitarbeiter().getCompanyCode() + ") ging offline");

    // Peers are notified first, from a snapshot that still contains the departing client, which
    // the identity check skips.
    for (MessageClient otherMessageClient : getLoggedMessageClients()) {
      if (otherMessageClient.getLoginSession().getMitarbeiter().getCompanyCode() == messageClient.getLoginSession().getMitarbeiter()
          .getCompanyCode() && otherMessageClient != messageClient) {
        otherMessageClient.sendPresenceState(offline);
      }
    }

    // Both indexes are cleared together while holding the employee map's lock. Once they are
    // cleared, the employee id can register again.
    synchronized (mitarbeiterClients) {
      loginSessionClients.remove(messageClient.getLoginSession());
      mitarbeiterClients.remove(messageClient.getLoginSession().getMitarbeiter().getId());
    }
  }

}
