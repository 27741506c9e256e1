/*
 * Implements each company-scoped method of CombinedConfig by putting the company number into the
 * key and delegating to the matching global method. Subclasses still supply getString and
 * setString for global keys. Typed conversion, defaults and null handling come from the default
 * methods of Config.
 */
package de.renvofen.commons.config.impl;

import de.renvofen.commons.config.CombinedConfig;
import de.renvofen.commons.crypt.CrypterException;

import java.util.Date;

/**
 * Base of the combined configs: every company variant works on the global key that
 * {@link #transformKey} makes of it.
 */
public abstract class AbstractCombinedConfig implements CombinedConfig {

    public static final String COMPANY_PLACEHOLDER = "{company}";

    /** "company[{company}].x" for company 3 gives "company[3].x". */
    public static String transformKey(int company, String key) {
        // Every occurrence of the placeholder is replaced. A key without the placeholder passes
        // through unchanged, so its company and global lookups read the same entry. Company -1
        // gives "company[-1].x".
        return key.replace(COMPANY_PLACEHOLDER, Integer.toString(company));
    }

    @Override
    public String getString(int company, String key) {
        // Routes to the global getString the subclass implements, so any behaviour there applies
        // to all company reads.
        return getString(transformKey(company, key));
    }

    @Override
    public void setString(int company, String key, String value) {
        setString(transformKey(company, key), value);
    }

    @Override
    public Integer getInteger(int company, String key) {
        return getInteger(transformKey(company, key));
    }

    @Override
    public Boolean getBoolean(int company, String key) {
        return getBoolean(transformKey(company, key));
    }

    @Override
    public Boolean getBoolean(int company, String key, boolean defaultValue) {
        return getBoolean(transformKey(company, key), defaultValue);
    }

    @Override
    public void setBoolean(int company, String key, Boolean value) {
        setBoolean(transformKey(company, key), value);
    }

    @Override
    public Date getDate(int company, String key, Date defaultValue) {
        return getDate(transformKey(company, key), defaultValue);
    }

    @Override
    public void setDate(int company, String key, Date value) {
        setDate(transformKey(company, key), value);
    }

    @Override
    public int[] getIntArray(int company, String key) {
        return getIntArray(transformKey(company, key));
    }

    @Override
    public byte[] getByteArray(int company, String key, byte[] psk) throws CrypterException {
        // Delegates to Config.getByteArray, so a missing company value raises a CrypterException
        // that names the transformed key.
        return getByteArray(transformKey(company, key), psk);
    }
}
