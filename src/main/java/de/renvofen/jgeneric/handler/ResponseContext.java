package de.renvofen.jgeneric.handler;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import java.util.HashMap;
import java.util.Map;

/**
 * Observer Context for JSON-RPC responses. Wraps a JSONRPC2Response.
 */
public final class ResponseContext {

    private final JSONRPC2Response response;

    public ResponseContext(JSONRPC2Response response) {

        this.response = response;
    }

    public JSONRPC2Response response() {

        return response;
    }

    /** Returns the JSON-RPC response id (String or Number). */
    public Object id() {

        return response.getID();
    }

    /** Returns true if the response indicates success. */
    public boolean success() {

        return response.indicatesSuccess();
    }

    /** Returns the raw result object (may be null for errors). */
    public Object rawResult() {
        return response.getResult();
    }

    /** Returns all non-standard members (e.g., "ctx"). */
    public Map<String, Object> nonStdAttributes() {

        return response.getNonStdMembers();
    }

    // ===== Convenience accessors =====

    /** Adds a non-standard member to the response. */
    public void putNonStd(String key, Object value) {
        response.appendNonStdMember(key, value);
    }

    /**
     * Returns the key-value pairs inserted into the context map by handlers.
     *
     * @return The key-value pairs, an empty map if none.
     */
    public Map<String, Object> getCtxMap() {
        // Same lazy rule as for requests: with no non-standard members, a new empty "ctx" map is
        // attached and returned.
        var nsa = response.getNonStdMembers();
        if (nsa == null || nsa.isEmpty()) {
            var ctx = new HashMap<String, Object>();
            response.appendNonStdMember("ctx", ctx);
            return ctx;
        }
        // A missing "ctx" key gets a new map attached; an existing value must be a Map or the cast
        // throws.
        var ctx = nsa.get("ctx");
        if (ctx == null) {
            ctx = new HashMap<String, Object>();
            response.appendNonStdMember("ctx", ctx);
        }
        // Callers edit the response's own map, not a copy, so their changes end up in the
        // response.
        return (Map<String, Object>)ctx;
    }

    /**
     * Sets the whole 'ctx' map in the response.
     *
     * @param map The key-value pairs to set.
     */
    public void setCtx(Map<String, Object> map) {

        // Overwrites the whole "ctx" member; earlier maps from getCtxMap are detached from the
        // response.
        response.appendNonStdMember("ctx", map);
    }
}
