package de.renvofen.commons.config;

import de.renvofen.commons.crypt.Crypter;
import de.renvofen.commons.crypt.CrypterException;

import java.time.Instant;
import java.util.Arrays;
import java.util.Date;

/**
 * Typed access to string-valued settings. An implementation stores plain strings; the typed
 * methods convert: integers and longs as decimal, booleans as "true"/"false", dates as ISO-8601
 * instants, int arrays comma separated, encrypted byte arrays as the text form of {@link Crypter}.
 */
public interface Config {

    /** The stored value, or null if the key is not set. */
    String getString(String key);

    /** Stores the value; null removes the key. */
    void setString(String key, String value);

    default boolean isNull(String key) {
        return getString(key) == null;
    }

    default void delete(String key) {
        setString(key, null);
    }

    default String getString(String key, String defaultValue) {
        String value = getString(key);
        return value != null ? value : defaultValue;
    }

    default Integer getInteger(String key) {
        // A blank value counts as unset. Text that is not a number throws NumberFormatException.
        String value = trimmed(key);
        return value != null ? Integer.valueOf(value) : null;
    }

    default int getInteger(String key, int defaultValue) {
        Integer value = getInteger(key);
        return value != null ? value : defaultValue;
    }

    default void setInteger(String key, Integer value) {
        setString(key, value != null ? value.toString() : null);
    }

    default Long getLong(String key) {
        String value = trimmed(key);
        return value != null ? Long.valueOf(value) : null;
    }

    default long getLong(String key, long defaultValue) {
        Long value = getLong(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Takes a primitive, so unlike setInteger this never removes the key.
     */
    default void setLong(String key, long value) {
        setString(key, Long.toString(value));
    }

    /** False if the key is not set. */
    default Boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    default Boolean getBoolean(String key, boolean defaultValue) {
        String value = trimmed(key);
        // Only "true" in any case and "1" count as true. "yes" or "0" give false, not the default.
        return value != null ? "true".equalsIgnoreCase(value) || "1".equals(value) : defaultValue;
    }

    default void setBoolean(String key, Boolean value) {
        setString(key, value != null ? value.toString() : null);
    }

    default Date getDate(String key, Date defaultValue) {
        String value = trimmed(key);
        if (value == null) {
            return defaultValue;
        }
        // Digits only are read as epoch milliseconds, e.g. "0" is the epoch start. Anything else
        // must parse as an ISO-8601 instant.
        return value.chars().allMatch(Character::isDigit) ? new Date(Long.parseLong(value)) : Date.from(Instant.parse(value));
    }

    default void setDate(String key, Date value) {
        setString(key, value != null ? value.toInstant().toString() : null);
    }

    /** Comma separated values; an empty array if the key is not set. */
    default int[] getIntArray(String key) {
        String value = trimmed(key);
        // Empty items are skipped: " 1, 2,,3 " gives [1, 2, 3]. A non-number item throws
        // NumberFormatException.
        return value == null ? new int[0] : Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).mapToInt(Integer::parseInt).toArray();
    }

    /** Comma separated values; an empty array if the key is not set. */
    default String[] getStringArray(String key) {
        String value = trimmed(key);
        return value == null ? new String[0] : Arrays.stream(value.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
    }

    /** Decrypts a value stored encrypted with the pre-shared key. */
    default byte[] getByteArray(String key, byte[] psk) throws CrypterException {
        String value = trimmed(key);
        // An unset key throws rather than giving null.
        if (value == null) {
            throw new CrypterException("Kein Wert für '" + key + "' vorhanden");
        }
        return Crypter.decrypt(value, psk);
    }

    private String trimmed(String key) {
        String value = getString(key);
        // Typed getters see trimmed text, and blank counts as unset.
        return value == null || value.isBlank() ? null : value.trim();
    }
}
