/*
 * Adapts a StringConfigPropertyProvider to the Config interface. Every get and set is passed
 * straight to the provider, which holds all the state; this class caches nothing.
 */
package de.renvofen.commons.config.provider;

import de.renvofen.commons.config.Config;

/**
 * Config whose values are kept by a {@link StringConfigPropertyProvider}.
 */
public class StringBasedConfig implements Config {

    private final StringConfigPropertyProvider provider;

    public StringBasedConfig(StringConfigPropertyProvider provider) {
        this.provider = provider;
    }

    @Override
    public String getString(String key) {
        return provider.getProperty(key);
    }

    @Override
    public void setString(String key, String value) {
        // Following the provider's contract, passing a null value removes the key instead of
        // storing null.
        provider.setProperty(key, value);
    }
}
