package de.pridanex.core.central;

import de.pridanex.core.engine.ServerEngine;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;

import java.io.IOException;
import java.time.ZonedDateTime;

import org.apache.cxf.endpoint.Client;
import org.json.JSONObject;

/**
 * Engine for talking to the central server, either through generic JSON requests or through SOAP
 * clients configured per service port. Being a ServerEngine, it also takes part in the server's
 * engine handling.
 */
public interface CentralServerEngine extends ServerEngine {


    /**
     * Sends a request to the central server.
     *
     * @return the answer from the central server in JSONObject format
     * @throws IOException      When IOException occurs
     * @throws GenericException When GenericException occurs
     */
    JSONObject genericRequest(String requestString, String function,
                              ZonedDateTime timestamp, JSONObject request) throws GenericException, IOException;

    /**
     * Sends a request to the central server.
     *
     * @param request object containing the parameters for a call to the
     *                central server
     * @return the answer from the central server in JSONObject format
     * @throws IOException      When IOException occurs
     * @throws GenericException When GenericException occurs
     */
    JSONObject genericRequest(GenericRequest request) throws GenericException, CentralServerException, IOException;

    /**
     * Sends a request to the central server.
     *
     * @return the answer from the central server in JSONObject format
     * @throws IOException      When IOException occurs
     * @throws GenericException When GenericException occurs
     */
    JSONObject genericRequest(String requestString, String function,
                              JSONObject request) throws GenericException, CentralServerException, IOException;

    /**
     * Configures the SOAP client for the given port.
     *
     * @param port of the target Service
     * @return Client Endpoint target for SOAP Webservice Client
     */
    Client configureSOAPClient(Object port);

    /**
     * Tells whether a websocket connection can be used; callers should check this before relying
     * on websocket transport.
     */
    boolean isWebsocketAvailable();

    /**
     * Size limit for a single text message on the websocket connection.
     */
    int getMaxTextMessageSize();

    /**
     * Size limit for a single binary message on the websocket connection.
     */
    int getMaxBinaryMessageSize();


}
