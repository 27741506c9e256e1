/*
 * Drives the shared ServerContext singleton through configuration changes and checks the result
 * recorded for each key. Each test builds old and new Properties, then either wraps them in a
 * change event for configChange or passes the new ones to setConfig. It then reads back the
 * ConfigurationChangeEntry for each key. The tests change fields of the singleton context, so that
 * state stays visible to any later test in the same JVM.
 */
package de.pridanex.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.core.ServerContext;
import de.pridanex.core.dms.cobol.acucobol.ACUDMSEngineTest;
import de.pridanex.core.mail.DefaultMailEngine;
import de.pridanex.core.sms.SMSEngineImpl;
import de.pridanex.core.update.DefaultUpdateEngine;
import de.renvofen.commons.config.impl.CombinedReadOnlyConfig;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.config.ServerConfigurationParameter;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class ServerConfigChangeTest {

	/**
	 * The old values go in read-only through CombinedReadOnlyConfig and the new ones as a plain
	 * Configuration. Both are typed by ServerConfigurationParameter.
	 */
	private static ConfigurationChangeEventImpl event(Properties oldValues, Properties newValues) {
		return new ConfigurationChangeEventImpl(ServerContext.getSingleInstance(), new CombinedReadOnlyConfig<>(new Configuration(oldValues, ServerConfigurationParameter.class)),
				new Configuration(newValues, ServerConfigurationParameter.class), ServerConfigurationParameter.class);
	}

	/**
	 * Takes alternating keys and values, e.g. props("a", "1", "b", "2") gives a=1 and b=2. An odd
	 * count fails on keyValues[i + 1] with an index out of bounds.
	 */
	private static Properties props(String... keyValues) {
		Properties p = new Properties();
		for (int i = 0; i < keyValues.length; i += 2) {
			p.setProperty(keyValues[i], keyValues[i + 1]);
		}
		return p;
	}

	@Test
	void upgradeVersionCannotBeChangedFromOutside() throws Exception {
		ConfigurationChangeEventImpl event = event(props("upgrade.version", "1"), props("upgrade.version", "2"));
		// The second argument is the flag that listeners receive as isTest, as the listener in the
		// last test names it.
		ServerContext.getSingleInstance().configChange(event, true);
		// A changed upgrade.version is refused on its own entry, and isError shows that one
		// refused entry marks the whole event.
		assertEquals(ConfigurationChangeEntry.Result.Error, event.getConfigurationChangeEntry("upgrade.version").getResult());
		assertTrue(event.isError());
	}

	@Test
	void proxyChangeRequiresRestart() throws Exception {
		ConfigurationChangeEventImpl event = event(props("upgrade.version", "1", "http.proxy.host", "a"), props("upgrade.version", "1", "http.proxy.host", "b"));
		ServerContext.getSingleInstance().configChange(event, true);
		ConfigurationChangeEntry host = event.getConfigurationChangeEntry("http.proxy.host");
		assertTrue(host.hasChanged());
		assertEquals(ConfigurationChangeEntry.Result.RestartRequired, host.getResult());
		// http.proxy is not among the given properties but still has an entry, and it is Ok. Only
		// the changed host asks for a restart.
		assertEquals(ConfigurationChangeEntry.Result.Ok, event.getConfigurationChangeEntry("http.proxy").getResult());
		// Equal old and new values (1 and 1) count as unchanged.
		assertFalse(event.getConfigurationChangeEntry("upgrade.version").hasChanged());
	}

	@Test
	void mailSmsAndUpdateSettingsAreTakenOverAtRunTime() throws Exception {
		ServerContext context = ServerContext.getSingleInstance();
		// Replaces the context's private serverConfig by reflection, so the engines below start
		// from a configuration that holds only upgrade.version.
		ACUDMSEngineTest.setField(context, "serverConfig", new Configuration(props("upgrade.version", "1"), ServerConfigurationParameter.class));
		// The engine instances are not kept. The test relies on their construction alone for
		// setConfig to accept the mail, SMS and updater keys below.
		new DefaultMailEngine(context);
		new SMSEngineImpl(context);
		new DefaultUpdateEngine(context);
		// Die Schlüssel von DMS-, Datenbank- und Logger-Engine, die hier nicht laufen
		ConfigurationListener others = (event, isTest) -> event.setOkTestResults("dms.path", "dms.kdnr", "dms.kdnrkey.override", "dms.key",
				"db.managed.port", "db.managed.max-connections", "db.managed.additional-networks", "db.mirrorengine.enabled", "logger.server.level");
		// Marks the keys of engines that do not run here as Ok, so they do not make the result an
		// error.
		context.addConfigListener(others);
		try {
			// upgrade.version stays at 1, as in the current config, because the first test shows
			// that changing it is refused.
			ConfigurationChangeResult result = context.setConfig(props("upgrade.version", "1", "mail.smtp.port", "2525", "sms.eventgenerated.enabled", "true",
					"updater.autoinstall", "true", "dmsupdater.disabled", "true"));
			assertFalse(result.isError());
			// Accepted values are taken over into the running configuration and read back here as
			// a String and a boolean.
			assertEquals("2525", context.getServerConfig().getString("mail.smtp.port"));
			assertTrue(context.getServerConfig().getBoolean("dmsupdater.disabled"));
		} finally {
			// Removed in finally because the context is a singleton and would otherwise keep the
			// listener for other tests.
			context.removeConfigListener(others);
		}
	}
}
