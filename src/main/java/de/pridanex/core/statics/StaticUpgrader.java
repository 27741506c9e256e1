package de.pridanex.core.statics;

import de.pridanex.core.ServerContext;
import de.pridanex.core.ServerProperties;
import de.pridanex.core.config.ConfigurationChangeException;
import de.bravania.shared.config.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Führt beim Start die Anpassungen der Konfiguration durch, die ein Update erfordert. Der erreichte
 * Stand wird in 'upgrade.version' der Server-Konfiguration festgehalten.
 */
public final class StaticUpgrader {

	private static final Logger LOG = LoggerFactory.getLogger(StaticUpgrader.class);

	/** Stand der Konfiguration, den diese Serverversion erwartet */
	static final int CURRENT_UPGRADE_VERSION = 1;

	private StaticUpgrader() {
	}

	/**
	 * @return true, wenn nach den Anpassungen ein Neustart nötig ist
	 */
	public static boolean DoUpgrades(ServerContext serverContext, ServerProperties serverProperties, Configuration serverConfig) throws ConfigurationChangeException {
		Integer stored = serverConfig.getInteger("upgrade.version");
		// A missing "upgrade.version" counts as version 0.
		int version = stored == null ? 0 : stored;
		// A configuration written by a newer server stops the start rather than being lowered.
		if (version > CURRENT_UPGRADE_VERSION) {
			throw new ConfigurationChangeException("Die Konfiguration (upgrade.version " + version + ") ist neuer als dieser Server (" + CURRENT_UPGRADE_VERSION + ")");
		}
		if (version == CURRENT_UPGRADE_VERSION) {
			return false;
		}
		LOG.info("Konfiguration wird von upgrade.version " + version + " auf " + CURRENT_UPGRADE_VERSION + " angehoben");
		// Stored as a string. Going from 0 to 1 only records the new version.
		serverConfig.setString("upgrade.version", Integer.toString(CURRENT_UPGRADE_VERSION));
		return false;
	}
}
