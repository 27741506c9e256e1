package de.renvofen.jgeneric;

import java.util.HashMap;
import java.util.Map;

/**
 * Attributes of the JSON-RPC request being handled by the current thread; handlers set them,
 * providers read them. They are cleared when the request is answered.
 */
public final class JGenericRequestContext {

    /**
     * Each thread gets its own map, created on first use.
     */
    private static final ThreadLocal<Map<String, Object>> ATTRIBUTES = ThreadLocal.withInitial(HashMap::new);

    private JGenericRequestContext() {
    }

    public static void setAttribute(String name, Object value) {
        ATTRIBUTES.get().put(name, value);
    }

    public static Object getAttribute(String name) {
        return ATTRIBUTES.get().get(name);
    }

    static void clear() {
        // remove drops the whole map, so attributes never carry over to the next request on a
        // pooled thread.
        ATTRIBUTES.remove();
    }
}
