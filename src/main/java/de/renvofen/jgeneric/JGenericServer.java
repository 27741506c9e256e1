/*
 * Keeps a table from wire method names to provider objects and reflected interface methods, and
 * answers each incoming JSON request string with a response string. handleRequest parses the
 * request, lets an in-handler channel inspect it, and dispatches it. It then turns any failure
 * into an error response, clears the thread's request attributes and lets an out-handler channel
 * see the response. dispatch checks the argument count, decodes each parameter, invokes the
 * provider and encodes the result with ObjectJson. serviceName and methodName are shared with
 * JGenericClient, so both sides build identical method names.
 */
package de.renvofen.jgeneric;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2ParseException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import de.renvofen.jgeneric.handler.RequestContext;
import de.renvofen.jgeneric.handler.ResponseContext;
import de.renvofen.jgeneric.handler.ServerInHandler;
import de.renvofen.jgeneric.handler.ServerOutHandler;
import de.renvofen.jgeneric.transport.SynchronousChannel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers JSON-RPC 2.0 requests ("Service.Method", positional params) with the registered
 * providers. Each channel bound through {@link #createClient} hands its incoming requests here;
 * a channel that is a {@link ServerInHandler} / {@link ServerOutHandler} sees every request and
 * response first.
 */
public class JGenericServer {

    private static final Logger LOG = LoggerFactory.getLogger(JGenericServer.class);

    /**
     * Both codes lie in the range JSON-RPC 2.0 leaves for server-defined errors. HANDLER_FAULT
     * marks a rejection by an in-handler; REMOTE_FAULT marks a RemoteException thrown by a
     * provider.
     */
    static final int HANDLER_FAULT = -32001;
    static final int REMOTE_FAULT = -32000;

    private record Binding(Object provider, Method method) {
    }

    /**
     * A concurrent map, so registrations and lookups from different threads can overlap.
     */
    private final Map<String, Binding> bindings = new ConcurrentHashMap<>();

    JGenericServer() {
    }

    public <T> void registerProvider(Class<T> apiInterface, T provider) {
        String service = serviceName(apiInterface);
        // getMethods also returns methods inherited from super-interfaces. Overloads share one
        // key, so only one of them stays bound.
        for (Method method : apiInterface.getMethods()) {
            if (!Modifier.isStatic(method.getModifiers())) {
                bindings.put(service + "." + methodName(method), new Binding(provider, method));
            }
        }
    }

    /** Binds the channel to this server and returns the client for calls to the remote side. */
    public JGenericClient createClient(SynchronousChannel channel) {
        // The receiver keeps a reference to the channel, so handleRequest can check it for the
        // handler interfaces on every request.
        channel.setRequestReceiver(json -> handleRequest(json, channel));
        return new JGenericClient(channel.getRequestSender());
    }

    String handleRequest(String json, Object channel) {
        JSONRPC2Request request;
        try {
            request = JSONRPC2Request.parse(json, false, false, true);
        } catch (JSONRPC2ParseException e) {
            // No id can be read from unparseable input, so this error response carries a null id.
            // It is returned before the out-handler would see it.
            return new JSONRPC2Response(JSONRPC2Error.PARSE_ERROR.appendMessage(": " + e.getMessage()), null).toJSONString();
        }
        JSONRPC2Response response;
        try {
            if (channel instanceof ServerInHandler inHandler) {
                // The in-handler runs before dispatch. It can reject the request by throwing
                // HandlerFault, or set attributes in JGenericRequestContext for the provider to
                // read.
                inHandler.handle(new RequestContext(request));
            }
            response = new JSONRPC2Response(dispatch(request), request.getID());
        } catch (HandlerFault e) {
            response = new JSONRPC2Response(new JSONRPC2Error(HANDLER_FAULT, e.getMessage()), request.getID());
        } catch (JSONRPC2Error e) {
            response = new JSONRPC2Response(e, request.getID());
        } finally {
            // Clearing in finally removes this thread's attributes even when dispatch fails or a
            // handler throws, so a reused thread does not carry them into its next request.
            JGenericRequestContext.clear();
        }
        // The out-handler sees every response built here, error responses included, after the
        // request attributes are already cleared.
        if (channel instanceof ServerOutHandler outHandler) {
            outHandler.handle(new ResponseContext(response));
        }
        return response.toJSONString();
    }

    private Object dispatch(JSONRPC2Request request) throws JSONRPC2Error {
        Binding binding = bindings.get(request.getMethod());
        if (binding == null) {
            throw JSONRPC2Error.METHOD_NOT_FOUND.appendMessage(": " + request.getMethod());
        }
        Method method = binding.method();
        List<Object> params = request.getPositionalParams();
        // A request without params counts as zero arguments. Calling a one-parameter method that
        // way fails with INVALID_PARAMS.
        int count = params == null ? 0 : params.size();
        if (count != method.getParameterCount()) {
            throw JSONRPC2Error.INVALID_PARAMS.appendMessage(": " + method.getParameterCount() + " erwartet, " + count + " erhalten");
        }
        Object[] args = new Object[count];
        try {
            for (int i = 0; i < count; i++) {
                // Each JSON value is decoded against the parameter's declared generic type. Any
                // RuntimeException during decoding is answered as invalid params.
                args[i] = ObjectJson.fromJson(params.get(i), method.getGenericParameterTypes()[i]);
            }
        } catch (RuntimeException e) {
            throw JSONRPC2Error.INVALID_PARAMS.appendMessage(": " + e.getMessage());
        }
        try {
            return ObjectJson.toJson(method.invoke(binding.provider(), args));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // A RemoteException from the provider, such as one raised by a JGenericClient proxy it
            // calls, is passed on under REMOTE_FAULT with its message and is not logged.
            if (cause instanceof RemoteException) {
                throw new JSONRPC2Error(REMOTE_FAULT, cause.getMessage());
            }
            LOG.error("Fehler beim Aufruf von " + request.getMethod(), cause);
            // Any other exception is logged with its stack trace. The caller gets only the
            // exception's toString in the INTERNAL_ERROR message.
            throw JSONRPC2Error.INTERNAL_ERROR.appendMessage(": " + cause);
        } catch (IllegalAccessException e) {
            throw JSONRPC2Error.INTERNAL_ERROR.appendMessage(": " + e.getMessage());
        }
    }

    static String serviceName(Class<?> apiInterface) {
        JRpcService annotation = apiInterface.getAnnotation(JRpcService.class);
        // Without the annotation, the interface's simple name is the service name, so an interface
        // OrderApi is called as OrderApi.method.
        return annotation != null ? annotation.value() : apiInterface.getSimpleName();
    }

    static String methodName(Method method) {
        JRpcMethod annotation = method.getAnnotation(JRpcMethod.class);
        // Without the annotation, the Java method name is used as it stands.
        return annotation != null ? annotation.value() : method.getName();
    }
}
