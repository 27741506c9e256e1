package de.renvofen.commons.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of a command line in the form "-name value"; a name without value has the value "".
 */
public class ParameterList {

    /**
     * Keeps parameters in insertion order.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    public void setParameterValue(String name, String value) {
        // Setting the same name again replaces the earlier value.
        values.put(name, value);
    }

    /** The value, or null if the parameter was not given. */
    public String getParameterValue(String name) {
        return values.get(name);
    }
}
