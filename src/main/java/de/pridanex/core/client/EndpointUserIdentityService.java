/*
 * Answers a single method: it returns, as UTF-8 JSON, the identity of the user behind one login
 * session of the calling connection's client session. The request payload is the login session id
 * as text. The client session is looked up through the ServerContext singleton rather than an
 * injected engine. An unknown method, a missing client session, an unparsable id or an unknown
 * login session each ends in a ServiceException.
 */
package de.pridanex.core.client;

import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.api.comm.endpoint.CommEngine;
import de.pridanex.api.comm.endpoint.ConnectionSession;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.api.comm.endpoint.message.InflowMessage;
import de.pridanex.api.comm.endpoint.service.Service;
import de.pridanex.api.comm.endpoint.service.ServiceMethod;
import de.pridanex.core.ServerContext;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Dienst "UserIdentityService": liefert der Gegenstelle die Identität des Benutzers einer
 * Anmeldung ihrer Verbindung. Die Anfrage enthält die ID der LoginSession als Text.
 */
public class EndpointUserIdentityService implements Service {

    static final short METHOD_GET_USER_IDENTITY = 1;

    @Override
    public String getServiceName() {
        return "UserIdentityService";
    }

    @Override
    public ServiceMethod[] getServiceMethods() {
        return new ServiceMethod[] { new ServiceMethod(METHOD_GET_USER_IDENTITY, "getUserIdentity", "Identität des Benutzers einer Anmeldung") };
    }

    @Override
    public byte[] processMessage(CommEngine commEngine, ConnectionSession session, short targetMethod, InflowMessage message) throws ServiceException {
        // Checked before any lookup, so an unknown method fails with -10 without touching the
        // session.
        if (targetMethod != METHOD_GET_USER_IDENTITY) {
            throw new ServiceException(-10, "Unbekannte Methode: " + targetMethod);
        }
        ClientSession clientSession = ServerContext.getSingleInstance().getClientEngine().getClientSessionForConnectionSession(session);
        if (clientSession == null) {
            throw new ServiceException("Für diese Verbindung konnte keine ClientSession ermittelt werden");
        }
        int loginSessionId;
        try {
            // Whitespace is trimmed, so "42\n" is read as 42. Anything else non-numeric gives -20.
            loginSessionId = Integer.parseInt(new String(message.getData(), StandardCharsets.UTF_8).trim());
        } catch (NumberFormatException e) {
            throw new ServiceException(-20, "Falscher oder unbekannter Parameter: " + e.getLocalizedMessage());
        }
        // The lookup is limited to the login sessions of this connection's client session.
        LoginSession loginSession = clientSession.getLoginSession(loginSessionId);
        if (loginSession == null) {
            // Thrown without an explicit error code, unlike the -10 and -20 cases above.
            throw new ServiceException("Die angegebene LoginSession wurde nicht gefunden");
        }
        JSONObject identity = new JSONObject();
        identity.put("loginSessionId", loginSession.getSessionId());
        identity.put("userLogin", loginSession.getUser().getUserLogin());
        identity.put("name", loginSession.getUser().getName());
        // Written with String.valueOf, so a null role appears as the text "null".
        identity.put("role", String.valueOf(loginSession.getUser().getUserRole()));
        // "employeeId" and "companyCode" appear only for login sessions that have an employee.
        if (loginSession.getMitarbeiter() != null) {
            identity.put("employeeId", loginSession.getMitarbeiter().getId());
            identity.put("companyCode", loginSession.getMitarbeiter().getCompanyCode());
        }
        return identity.toString().getBytes(StandardCharsets.UTF_8);
    }
}
