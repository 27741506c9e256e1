package de.pridanex.core.microservices.printserver;

import org.json.JSONObject;

/**
 * Druckoptionen eines Druckauftrags.
 *
 * @param copies Anzahl der Exemplare beim Druck auf einen Drucker (mindestens 1)
 */
public record PrintOptions(int copies) {

    public static PrintOptions fromJSON(JSONObject json) {
        // Values below 1 become 1, e.g. 0 or -3; without "printOptions" one copy is printed.
        return new PrintOptions(json != null ? Math.max(1, json.optInt("copies", 1)) : 1);
    }
}
