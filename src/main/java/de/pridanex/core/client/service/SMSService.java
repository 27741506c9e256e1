/*
 * Handles a single service method that sends an SMS for a logged-in DMS user. The request bytes
 * are decoded as UTF-8 JSON, and the connection is resolved to a client session and then to a
 * login session. The call is passed to the SMS engine, and the returned id goes back as a JSON
 * object. Failures become ServiceException codes: -10 for an unknown method, -20 for missing or
 * invalid parameters, and -40 for errors from the SMS engine.
 */
package de.pridanex.core.client.service;

import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.api.comm.endpoint.CommEngine;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.api.comm.endpoint.message.InflowMessage;
import de.pridanex.api.comm.endpoint.service.Service;
import de.pridanex.api.comm.endpoint.service.ServiceMethod;
import de.pridanex.core.ServerContext;
import de.pridanex.core.dms.SMSAddressType;
import de.pridanex.core.sms.MessageType;
import de.pridanex.core.sms.SMSException;
import de.pridanex.shared.security.DMSUser;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dienst "SMSService": ein angemeldeter Benutzer versendet eine SMS über die SMS-Engine. Anfrage
 * und Antwort sind JSON-Objekte (UTF-8): {loginSessionId, number, text, addressType, addressId,
 * sendTime, flash} bzw. {id}.
 */
public class SMSService implements Service {

    /**
     * Method id announced in getServiceMethods and the only id that processMessage accepts.
     */
    static final short METHOD_SEND_SMS = 1;

    private final ServerContext serverContext;

    public SMSService(ServerContext serverContext) {
        this.serverContext = serverContext;
    }

    @Override
    public String getServiceName() {
        return "SMSService";
    }

    @Override
    public ServiceMethod[] getServiceMethods() {
        return new ServiceMethod[] { new ServiceMethod(METHOD_SEND_SMS, "sendSMS", "Versand einer SMS") };
    }

    @Override
    public byte[] processMessage(CommEngine commEngine, ConnectionSession session, short targetMethod, InflowMessage message) throws ServiceException {
        // Any other method id is rejected before any session lookup takes place.
        if (targetMethod != METHOD_SEND_SMS) {
            throw new ServiceException(-10, "Unbekannte Methode: " + targetMethod);
        }
        // A connection with no registered client session cannot carry a login, so the request is
        // refused here.
        ClientSession clientSession = serverContext.getClientEngine().getClientSessionForConnectionSession(session);
        if (clientSession == null) {
            throw new ServiceException("Für diese Verbindung konnte keine ClientSession ermittelt werden");
        }
        try {
            // getInt throws JSONException when loginSessionId is missing or not numeric, and that
            // is reported as code -20.
            JSONObject request = new JSONObject(new String(message.getData(), StandardCharsets.UTF_8));
            LoginSession loginSession = clientSession.getLoginSession(request.getInt("loginSessionId"));
            // The null check guards the getUser call, and users that are not DMSUser instances are
            // refused.
            if (loginSession == null || !(loginSession.getUser() instanceof DMSUser)) {
                throw new ServiceException("SMS können nur von angemeldeten DMS-Benutzern versendet werden");
            }
            DMSUser user = (DMSUser) loginSession.getUser();
            // Without a known remote address, null is passed as the IP to the SMS engine.
            InetSocketAddress remote = clientSession.getRemoteAddress();
            // Only number and text are required. reference defaults to "SMS", addressId to 0,
            // addressType to CUSTOMER, sendTime to the current time and flash to false. An unknown
            // addressType name makes valueOf throw IllegalArgumentException, which yields code
            // -20. The message type is always individual.
            String id = serverContext.getSmsEngine().sendSMS(user.getFirma(), user.getUserLogin(), clientSession.getHostName(),
                    remote != null ? remote.getAddress().getHostAddress() : null, user.getName(), request.optString("reference", "SMS"),
                    request.optInt("addressId", 0), SMSAddressType.valueOf(request.optString("addressType", SMSAddressType.CUSTOMER.name())),
                    request.getString("number"), request.getString("text"), MessageType.individual,
                    request.optLong("sendTime", System.currentTimeMillis()), request.optBoolean("flash", false));
            // The response has the form {"id": <id from the SMS engine>}.
            return new JSONObject().put("id", id).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | IllegalArgumentException e) {
            // Both JSON errors and an invalid enum name end up here as code -20.
            throw new ServiceException(-20, "Falscher oder unbekannter Parameter: " + e.getLocalizedMessage());
        } catch (SMSException e) {
            // Keeps the SMSException as the cause.
            throw new ServiceException(-40, e.getLocalizedMessage(), e);
        }
    }
}
