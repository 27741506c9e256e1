/*
 * Registered under MODULE by installGenericService; each request is answered from its own
 * parameters only, with no server state involved.
 */
package de.pridanex.core.microservices;

import de.pridanex.core.ServerContext;
import de.pridanex.core.generic.GenericServlet;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.generic.JSONMethodResponse;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;

import org.json.JSONObject;

/**
 * Modul "test" zum Prüfen des generischen Nachrichtenwegs: "echo" liefert die Parameter zurück,
 * "exception" antwortet mit einer GenericException mit dem Text aus "message".
 */
public class TestGenericMessageReceiver implements GenericServlet {

    static final String MODULE = "test";

    public static void installGenericService(ServerContext serverContext) {
        serverContext.getGenericMessageReceiverContext().setGenericServerMessageReceiver(MODULE, new TestGenericMessageReceiver());
    }

    @Override
    public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException {
        JSONObject params = parameter.getRequestParameter();
        switch (method) {
            case "echo":
                JSONMethodResponse response = new JSONMethodResponse();
                // Copies every top-level key and value unchanged, so {"a":1} comes back as
                // {"a":1}; an empty parameter object gives an empty response.
                for (String key : params.keySet()) {
                    response.put(key, params.get(key));
                }
                return response;
            case "exception":
                // Without a "message" parameter the text is "Test-Exception"; any other method
                // name is rejected as unknown.
                throw new GenericException(params.optString("message", "Test-Exception"));
            default:
                throw new GenericException("Unbekannte Methode: " + method);
        }
    }
}
