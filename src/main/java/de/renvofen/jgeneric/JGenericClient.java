/*
 * Turns calls on an API interface into JSON-RPC 2.0 requests sent through a RequestSender, and
 * turns the responses back into Java values. Each proxy call converts its arguments with
 * ObjectJson and builds the method name by the same rules JGenericServer uses when registering. It
 * then sends the request, waits for the answer and decodes the result into the method's generic
 * return type. Transport failures, parse failures and error responses all surface as
 * RemoteException.
 */
package de.renvofen.jgeneric;

import com.thetransactioncompany.jsonrpc2.JSONRPC2ParseException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import de.renvofen.jgeneric.transport.RequestSender;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Calls the services of the remote side through proxies of their API interfaces.
 */
public class JGenericClient {

    private final RequestSender sender;
    /**
     * Ids start at 1. AtomicLong keeps them unique when several threads call through proxies of
     * the same client.
     */
    private final AtomicLong nextId = new AtomicLong(1);

    JGenericClient(RequestSender sender) {
        this.sender = sender;
    }

    @SuppressWarnings("unchecked")
    public <T> T createProxy(Class<T> apiInterface) {
        String service = JGenericServer.serviceName(apiInterface);
        return (T) Proxy.newProxyInstance(apiInterface.getClassLoader(), new Class<?>[] { apiInterface }, (proxy, method, args) -> {
            // equals, hashCode and toString are answered locally and never sent. Two proxies are
            // equal only if they are the same object.
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> "JGenericProxy[" + service + "]";
                };
            }
            List<Object> params = new ArrayList<>();
            // args is null for a method without parameters, which then sends an empty params list.
            if (args != null) {
                for (Object arg : args) {
                    params.add(ObjectJson.toJson(arg));
                }
            }
            String methodName = service + "." + JGenericServer.methodName(method);
            JSONRPC2Response response;
            try {
                String answer = sender.sendRequest(new JSONRPC2Request(methodName, params, nextId.getAndIncrement()).toJSONString());
                response = JSONRPC2Response.parse(answer, false, false, true);
            } catch (IOException | JSONRPC2ParseException e) {
                throw new RemoteException("Aufruf von " + methodName + " fehlgeschlagen: " + e.getMessage(), e);
            }
            if (!response.indicatesSuccess()) {
                // An error response becomes a RemoteException whose text is the remote code, a
                // colon, and the remote message.
                throw new RemoteException(response.getError().getCode() + ": " + response.getError().getMessage());
            }
            return ObjectJson.fromJson(response.getResult(), method.getGenericReturnType());
        });
    }
}
