/*
 * Checks Configuration backed by a PersistenceConfiguration file. Written values reach the file at
 * once, and defaults come from a parameter class, either at construction or through
 * applyDefaultsFromClass. Per-company values override a shared default, and replaceProperties
 * swaps the whole stored set.
 */
package de.bravania.shared.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.bravania.shared.service.thirdparty.dotzilla.ConfigurationParameter;
import de.pridanex.core.config.PersistenceConfiguration;

class ConfigurationTest {

	@TempDir
	Path dir;

	@Test
	void persistsValuesAndFillsDefaultsFromTheParameterClass() throws Exception {
		File file = dir.resolve("configuration.prop").toFile();
		// A key without a stored value reports the class default, such as INFO for
		// logger.server.level. dms.path has no default, so it reads null.
		Configuration config = new Configuration(new PersistenceConfiguration(file), ServerConfigurationParameter.class);

		assertEquals("INFO", config.getString("logger.server.level"));
		assertTrue(config.isDefault("debugging.core"));
		assertNull(config.getString("dms.path"));

		config.setBoolean("debugging.core", true);
		config.setString("dms.path", "/opt/dms");

		// A second instance on the same file sees both writes without any save call, so each
		// setter writes through to the file.
		Configuration reloaded = new Configuration(new PersistenceConfiguration(file), ServerConfigurationParameter.class);
		assertTrue(reloaded.getBoolean("debugging.core"));
		assertFalse(reloaded.isDefault("debugging.core"));
		assertEquals("/opt/dms", reloaded.getString("dms.path"));

		// Deleting the stored value makes the next fresh instance fall back to the class default
		// again.
		reloaded.delete("debugging.core");
		assertTrue(new Configuration(new PersistenceConfiguration(file), ServerConfigurationParameter.class).isDefault("debugging.core"));
	}

	@Test
	void companyParametersTakeTheirDefaultForEveryCompany() throws Exception {
		Configuration config = new Configuration(new PersistenceConfiguration(dir.resolve("service.config").toFile()));
		config.applyDefaultsFromClass(ConfigurationParameter.class);

		assertEquals(21, config.getInteger(3, ConfigurationParameter.CARGATE_PORT));
		// The class default false wins over the fallback true passed to the call.
		assertFalse(config.getBoolean(12, ConfigurationParameter.CARGATE_ENABLED, true));

		config.setString(3, ConfigurationParameter.CARGATE_PORT, "2121");
		assertEquals(2121, config.getInteger(3, ConfigurationParameter.CARGATE_PORT));
		// The value 2121 is kept for company 3 only, so company 4 still gets the default 21.
		assertEquals(21, config.getInteger(4, ConfigurationParameter.CARGATE_PORT));
	}

	@Test
	void replacingPropertiesDropsOldKeys() throws Exception {
		File file = dir.resolve("service.config").toFile();
		Configuration config = new Configuration(new PersistenceConfiguration(file));
		config.setString("alt", "1");

		Properties newConfig = new Properties();
		newConfig.setProperty("neu", "2");
		// A Configuration built from plain Properties stays in memory. The file does not gain the
		// key until replaceProperties runs.
		Configuration pending = new Configuration(newConfig, null);
		assertEquals("2", pending.getString("neu"));
		assertNull(new PersistenceConfiguration(file).getString("neu"));

		config.getBaseConfig().replaceProperties(newConfig);

		PersistenceConfiguration reloaded = new PersistenceConfiguration(file);
		assertNull(reloaded.getString("alt"));
		assertEquals("2", reloaded.getString("neu"));
	}
}
