package de.renvofen.commons.config;

import de.renvofen.commons.crypt.CrypterException;

import java.util.Date;

/**
 * A config that holds global and per-company settings. Company keys contain the placeholder
 * "{company}" (e.g. "company[{company}].x"), which the company variants replace with the company
 * number.
 */
public interface CombinedConfig extends Config {

    String getString(int company, String key);

    /**
     * Falls back only when the transformed key is unset. Implementations of the single-key
     * getString decide how a stored blank value is returned.
     */
    default String getString(int company, String key, String defaultValue) {
        String value = getString(company, key);
        return value == null ? defaultValue : value;
    }

    void setString(int company, String key, String value);

    Integer getInteger(int company, String key);

    Boolean getBoolean(int company, String key);

    Boolean getBoolean(int company, String key, boolean defaultValue);

    void setBoolean(int company, String key, Boolean value);

    Date getDate(int company, String key, Date defaultValue);

    void setDate(int company, String key, Date value);

    int[] getIntArray(int company, String key);

    /**
     * psk is the pre-shared key that the value was encrypted with.
     */
    byte[] getByteArray(int company, String key, byte[] psk) throws CrypterException;
}
