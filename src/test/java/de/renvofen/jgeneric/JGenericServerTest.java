/*
 * Drives JGenericServer with JSON-RPC 2.0 text through SynchronousTransferChannelAdapter:
 * serverChannel registers the Calc provider and an in-handler that checks the ctx login-session-id
 * and sets a request attribute, and call hands a request string to the adapter and parses the
 * answer. The tests cover a plain answer, a proxy calling across two servers, a handler rejecting
 * a request and the standard error codes; calls counts provider invocations to show when a request
 * never reached it.
 */
package de.renvofen.jgeneric;

import de.renvofen.jgeneric.transport.SynchronousTransferChannelAdapter;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JGenericServerTest {

    /**
     * Wire names join service and method, e.g. "Calc.Add".
     */
    @JRpcService("Calc")
    public interface Calc {
        @JRpcMethod("Add")
        Sum add(Pair pair) throws RemoteException;

        @JRpcMethod("Caller")
        String caller() throws RemoteException;
    }

    public record Pair(int a, int b) {
    }

    public record Sum(long value, String text) {
    }

    private final AtomicInteger calls = new AtomicInteger();

    private final Calc provider = new Calc() {
        @Override
        public Sum add(Pair pair) throws RemoteException {
            calls.incrementAndGet();
            // A negative first value makes the provider fail, which the proxy test expects back as
            // RemoteException.
            if (pair.a() < 0) {
                throw new RemoteException("negativ: " + pair.a());
            }
            return new Sum(pair.a() + pair.b(), pair.a() + "+" + pair.b());
        }

        @Override
        public String caller() {
            calls.incrementAndGet();
            return (String) JGenericRequestContext.getAttribute("user");
        }
    };

    /** Server side as ClientSessionImpl joins it: the adapter's in-handler reads the request ctx. */
    private SynchronousTransferChannelAdapter serverChannel(JGenericServer server) {
        // Sending from this side always fails; the adapter is only used to receive requests.
        SynchronousTransferChannelAdapter adapter = new SynchronousTransferChannelAdapter(json -> {
            throw new java.io.IOException("keine Gegenseite");
        });
        adapter.addServerInHandler(ctx -> {
            Object id = ctx.getCtxMap().get("login-session-id");
            // String.valueOf makes both "0" and the number 0 fail; a missing id gives "null" and
            // passes.
            if ("0".equals(String.valueOf(id))) {
                throw new HandlerFault("Session ungültig");
            }
            JGenericRequestContext.setAttribute("user", "session-" + id);
        });
        server.registerProvider(Calc.class, provider);
        server.createClient(adapter);
        return adapter;
    }

    private static JSONObject call(SynchronousTransferChannelAdapter adapter, String json) {
        return (JSONObject) JSONValue.parse(adapter.receiveRequest(json));
    }

    @Test
    void requestIsAnsweredThroughAdapterAndHandlers() {
        SynchronousTransferChannelAdapter adapter = serverChannel(JGenericEndpointFactory.createServer());

        JSONObject answer = call(adapter, "{\"jsonrpc\":\"2.0\",\"id\":5,\"method\":\"Calc.Caller\",\"ctx\":{\"login-session-id\":\"7\"}}");

        // Caller returns the user attribute set by the handler, and id 5 is echoed back.
        assertEquals("session-7", answer.get("result"));
        assertEquals(5, ((Number) answer.get("id")).intValue());
        assertEquals(null, JGenericRequestContext.getAttribute("user"), "Attribute gelten nur für die Anfrage");
    }

    @Test
    void proxyCallsProviderOfRemoteSide() throws Exception {
        JGenericServer remote = JGenericEndpointFactory.createServer();
        SynchronousTransferChannelAdapter remoteChannel = serverChannel(remote);
        // Requests from the local client go straight into the remote adapter, so they pass its
        // handler and provider.
        SynchronousTransferChannelAdapter localChannel = new SynchronousTransferChannelAdapter(remoteChannel::receiveRequest);
        Calc calc = JGenericEndpointFactory.createServer().createClient(localChannel).createProxy(Calc.class);

        // Sum is a record, so equality compares value 5 and text "2+3".
        assertEquals(new Sum(5, "2+3"), calc.add(new Pair(2, 3)));
        RemoteException e = assertThrows(RemoteException.class, () -> calc.add(new Pair(-1, 3)));
        assertTrue(e.getMessage().contains("negativ: -1"), e.getMessage());
    }

    @Test
    void handlerFaultRejectsRequestBeforeProvider() {
        SynchronousTransferChannelAdapter adapter = serverChannel(JGenericEndpointFactory.createServer());

        // Here the id is the number 0.
        JSONObject answer = call(adapter, "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"Calc.Caller\",\"ctx\":{\"login-session-id\":0}}");

        assertEquals(JGenericServer.HANDLER_FAULT, ((Number) ((JSONObject) answer.get("error")).get("code")).intValue());
        // Zero provider calls shows the fault stopped the request first.
        assertEquals(0, calls.get());
    }

    @Test
    void unknownMethodWrongParamsAndBrokenJsonGiveErrors() {
        SynchronousTransferChannelAdapter adapter = serverChannel(JGenericEndpointFactory.createServer());

        // -32601 for the unknown method Mul, -32602 for empty params to Add, -32700 for text that
        // is no JSON: the standard JSON-RPC codes.
        assertEquals(-32601, errorCode(call(adapter, "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"Calc.Mul\",\"params\":[]}")));
        assertEquals(-32602, errorCode(call(adapter, "{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"Calc.Add\",\"params\":[]}")));
        assertEquals(-32700, errorCode(call(adapter, "{kein json")));
        assertEquals(0, calls.get());
    }

    private static int errorCode(JSONObject answer) {
        return ((Number) ((JSONObject) answer.get("error")).get("code")).intValue();
    }
}
