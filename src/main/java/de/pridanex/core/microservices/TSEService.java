/*
 * Handles TSE requests on a server without a TSE. installGenericService registers one instance
 * under the module name, and every request except the status query fails.
 */
package de.pridanex.core.microservices;

import de.pridanex.core.ServerContext;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.generic.JSONMethodResponse;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GlobalServiceNames;
import de.lanvotix.generic.GenericServletResponse;

/**
 * Modul "Core::TSE" für die technische Sicherheitseinrichtung der Kassen. An diesem Server ist
 * keine TSE angeschlossen: "getStatus" meldet sie als nicht verfügbar, alle anderen Aufrufe werden
 * abgewiesen.
 */
public class TSEService implements Microservice {

    public static void installGenericService(ServerContext serverContext) {
        TSEService service = new TSEService();
        serverContext.getGenericMessageReceiverContext().setGenericServerMessageReceiver(service.getModuleName(), service);
    }

    @Override
    public String getModuleName() {
        return GlobalServiceNames.PridaNex.CoreTSEService;
    }

    @Override
    public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException {
        // The status reply carries available=false and a reason, so a client can query it without
        // handling an error.
        if ("getStatus".equals(method)) {
            JSONMethodResponse response = new JSONMethodResponse();
            response.put("available", false);
            response.put("reason", "Es ist keine TSE angeschlossen");
            return response;
        }
        // Any other method, whatever its parameters, ends in a GenericException that names the
        // method.
        throw new GenericException("Es ist keine TSE angeschlossen. Die Methode " + method + " kann nicht ausgeführt werden");
    }
}
