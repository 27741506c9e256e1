package de.renvofen.jgeneric.handler;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RequestContext for JSON-RPC requests
 */
public final class RequestContext {

    private final JSONRPC2Request request;

    public RequestContext(JSONRPC2Request request) {

        this.request = request;
    }

    public JSONRPC2Request request() {

        return request;
    }

    /** Returns the JSON-RPC method name. */
    public String method() {

        return request.getMethod();
    }

    /** Returns the JSON-RPC request id (String or Number). */
    public Object id() {

        return request.getID();
    }

    /**
     * Returns all non-standard attributes of the JSON-RPC request.
     */
    public Map<String, Object> nonStdAttributes() {

        return request.getNonStdMembers();
    }

    // ===== Convenience accessors =====


    /** Adds a non-standard member to the request. */
    public void putNonStd(String key, Object value) {
        request.appendNonStdMember(key, value);
    }

    /** Returns the named parameters, or {@code null}. */
    public Map<String,Object> namedParamsOrNull() {

        return request.getNamedParams();
    }

    /** Returns the positional parameters, or {@code null}. */
    public List<Object> positionalParamsOrNull() {

        return request.getPositionalParams();
    }

    /**
     * Returns the key-value pairs inserted into the context map by handlers.
     *
     * @return The key-value pairs, an empty map if none.
     */
    public Map<String, Object> getCtxMap() {
        // Creates a fresh "ctx" map and attaches it when the request has no non-standard members,
        // so the caller always gets a map it can write into.
        var nsa = request.getNonStdMembers();
        if (nsa == null || nsa.isEmpty()) {
            var ctx = new HashMap<String, Object>();
            request.appendNonStdMember("ctx", ctx);
            return ctx;
        }
        // A present "ctx" member is returned as it is; a non-map value there makes the cast below
        // fail with ClassCastException.
        var ctx = nsa.get("ctx");
        if (ctx == null) {
            ctx = new HashMap<String, Object>();
            request.appendNonStdMember("ctx", ctx);
        }
        // The returned map is the one held by the request, so writes through it change the request
        // itself.
        return (Map<String, Object>)ctx;
    }

    /**
     * Sets the whole 'ctx' map in the request.
     *
     * @param map The key-value pairs to set.
     */
    public void setCtx(Map<String, Object> map) {

        // Replaces any earlier "ctx" member; maps already handed out by getCtxMap no longer belong
        // to the request.
        request.appendNonStdMember("ctx", map);
    }
}
