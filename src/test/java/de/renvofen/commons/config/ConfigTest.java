package de.renvofen.commons.config;

import de.renvofen.commons.config.impl.AbstractCombinedConfig;
import de.renvofen.commons.config.impl.CombinedReadOnlyConfig;
import de.renvofen.commons.config.provider.StringBasedConfig;
import de.renvofen.commons.config.provider.StringConfigPropertyProvider;
import de.renvofen.commons.crypt.Crypter;
import de.renvofen.commons.crypt.CrypterException;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ConfigTest {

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
    void encryptedValueIsWrittenAndReadBack() throws Exception {
        Config config = new StringBasedConfig(provider);
        config.setString("db.pass", Crypter.encrypt("geheim".getBytes(StandardCharsets.UTF_8), PSK));

        assertEquals("geheim", new String(config.getByteArray("db.pass", PSK), StandardCharsets.UTF_8));
        assertEquals("geheim", new String(combined.getByteArray(2, "db.pass", PSK), StandardCharsets.UTF_8));
    }

    @Test
    void wrongKeyMissingOrBrokenValueThrowCrypterException() throws Exception {
        Config config = new StringBasedConfig(provider);
        config.setString("db.pass", Crypter.encrypt(new byte[] { 1, 2, 3 }, PSK));
        config.setString("dms.key", "kein base64!");

        assertThrows(CrypterException.class, () -> config.getByteArray("db.pass", "anders".getBytes(StandardCharsets.US_ASCII)));
        assertThrows(CrypterException.class, () -> config.getByteArray("dms.key", PSK));
        assertThrows(CrypterException.class, () -> config.getByteArray("fehlt", PSK));
    }

    @Test
    void typedValuesAndCompanyKeys() {
        Date date = new Date(1_700_000_000_123L);
        combined.setBoolean(3, "company[{company}].dcdshub.enable", Boolean.TRUE);
        combined.setDate(3, "company[{company}].last", date);
        combined.setInteger("port", 5432);
        combined.setString(3, "company[{company}].export-hours", "6, 12,18");
        combined.delete("weg");

        CombinedConfig readOnly = new CombinedReadOnlyConfig<>(combined);
        assertEquals("true", store.get("company[3].dcdshub.enable"));
        assertEquals(true, readOnly.getBoolean(3, "company[{company}].dcdshub.enable"));
        assertEquals(false, readOnly.getBoolean(4, "company[{company}].dcdshub.enable"));
        assertEquals(date, readOnly.getDate(3, "company[{company}].last", null));
        assertEquals(5432, readOnly.getInteger("port"));
        assertArrayEquals(new int[] { 6, 12, 18 }, readOnly.getIntArray(3, "company[{company}].export-hours"));
        assertEquals(7L, readOnly.getLong("fehlt", 7L));
        assertThrows(UnsupportedOperationException.class, () -> readOnly.setString("port", "1"));
    }
}
