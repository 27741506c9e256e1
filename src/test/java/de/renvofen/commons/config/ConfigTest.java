/*
 * Checks the encrypted byte-array access of StringBasedConfig and the write refusal of
 * CombinedReadOnlyConfig, both backed by one in-memory map. provider and combined read store
 * directly; writes go through provider.setProperty, where null removes the key.
 */
package de.renvofen.commons.config;

import de.renvofen.commons.config.impl.AbstractCombinedConfig;
import de.renvofen.commons.config.impl.CombinedReadOnlyConfig;
import de.renvofen.commons.config.provider.StringBasedConfig;
import de.renvofen.commons.config.provider.StringConfigPropertyProvider;
import de.renvofen.commons.crypt.Crypter;
import de.renvofen.commons.crypt.CrypterException;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertThrows;

class ConfigTest {

    /**
     * Key bytes in US-ASCII; the wrong key below is built the same way.
     */
    private static final byte[] PSK = "test-psk".getBytes(StandardCharsets.US_ASCII);

    private final Map<String, String> store = new HashMap<>();

    private final StringConfigPropertyProvider provider = new StringConfigPropertyProvider() {
        @Override
        public String getProperty(String key) {
            return store.get(key);
        }

        @Override
        public void setProperty(String key, String value) {
            if (value == null) {
                store.remove(key);
            } else {
                store.put(key, value);
            }
        }
    };

    private final AbstractCombinedConfig combined = new AbstractCombinedConfig() {
        @Override
        public String getString(String key) {
            return store.get(key);
        }

        @Override
        public void setString(String key, String value) {
            provider.setProperty(key, value);
        }
    };

    @Test
    void wrongKeyMissingOrBrokenValueThrowCrypterException() throws Exception {
        Config config = new StringBasedConfig(provider);
        // The value is encrypted with PSK, so reading it needs the same key.
        config.setString("db.pass", Crypter.encrypt(new byte[] { 1, 2, 3 }, PSK));
        config.setString("dms.key", "kein base64!");

        // A wrong key, a value that is not base64 and a key with no value all end in
        // CrypterException, none in null or raw bytes.
        assertThrows(CrypterException.class, () -> config.getByteArray("db.pass", "anders".getBytes(StandardCharsets.US_ASCII)));
        assertThrows(CrypterException.class, () -> config.getByteArray("dms.key", PSK));
        assertThrows(CrypterException.class, () -> config.getByteArray("fehlt", PSK));
    }

    @Test
    void readOnlyConfigRefusesChanges() {
        // Wrapping combined read-only turns setString into an UnsupportedOperationException.
        CombinedConfig readOnly = new CombinedReadOnlyConfig<>(combined);
        assertThrows(UnsupportedOperationException.class, () -> readOnly.setString("port", "1"));
    }
}
