package de.pridanex.core.service;

import de.pridanex.core.ServerContext;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.config.ConfigurationChangeResult;
import de.pridanex.core.config.PersistenceConfiguration;
import de.bravania.shared.config.Configuration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Gemeinsame Sicht auf den Kontext eines Dienstes (Kompatibilitätsmodus und dynamische Dienste).
 */
public interface AbstractServiceContext {

	String getServiceId();

	boolean isDebuggingEnabled();

	ServerContext getServerContext();

	/** Konfiguration des Dienstes (service.config) */
	Configuration getConfiguration();

	/** Interne Einstellungen des Dienstes (service.properties) */
	PersistenceConfiguration getSettings();

	File getWorkDirectory();

	File getTempDirectory();

	Path getWorkPath();

	Path getTempPath();

	/**
	 * Applies newConfig and reports the outcome. A rejected change throws
	 * ConfigurationChangeException; an I/O failure throws IOException.
	 */
	ConfigurationChangeResult setConfig(Properties newConfig) throws ConfigurationChangeException, IOException;
}
