/*
 * Wraps another combined config: every read is passed straight to it, and setString always throws
 * UnsupportedOperationException, so nothing reaching this view can change the wrapped config.
 */
package de.renvofen.commons.config.impl;

import de.renvofen.commons.config.CombinedConfig;

/**
 * Read-only view of a combined config; writes are refused.
 */
public class CombinedReadOnlyConfig<T extends CombinedConfig> extends AbstractCombinedConfig {

    private final T config;

    public CombinedReadOnlyConfig(T config) {
        this.config = config;
    }

    @Override
    public String getString(String key) {
        return config.getString(key);
    }

    @Override
    public void setString(String key, String value) {
        throw new UnsupportedOperationException("Die Konfiguration ist schreibgeschützt");
    }
}
