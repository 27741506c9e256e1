package de.renvofen.commons.config.provider;

/**
 * Storage of a {@link StringBasedConfig}: plain string values by key.
 */
public interface StringConfigPropertyProvider {

    /** The stored value, or null if the key is not set. */
    String getProperty(String key);

    /** Stores the value; null removes the key. */
    void setProperty(String key, String value);
}
