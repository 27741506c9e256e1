/*
 * Keeps server-managed settings in memory and persists them as XML properties in server.xml under
 * the repository directory. The constructor loads the file once. Each setProperty writes the whole
 * set back through a temporary file. Reads fall back to the built-in DEFAULTS table, and to null
 * after that. The same object also hands out an in-memory proxy setting and the working, spool and
 * temporary directory paths, all derived from the ServerContext.
 */
package de.pridanex.core;

import de.renvofen.commons.config.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interne, vom Server selbst gepflegte Einstellungen und Zustände (Ausführungsflag, Startzeit,
 * Datenbankzugang ...). Sie liegen als XML-Properties in 'server.xml' im Repository; jede Änderung wird
 * sofort gespeichert. Nicht gesetzte Schlüssel liefern die Vorgabewerte.
 */
public class ServerProperties implements Config {

	private static final Logger LOG = LoggerFactory.getLogger(ServerProperties.class);

	/**
	 * Used as the defaults of the live Properties, so it is never written to server.xml; only
	 * explicitly set keys are stored.
	 */
	private static final Properties DEFAULTS = new Properties();

	static {
		DEFAULTS.setProperty("service.endpoint", "LIVE");
		DEFAULTS.setProperty("server.execution-flag", "0");
		DEFAULTS.setProperty("logger.others.level", "WARN");
		DEFAULTS.setProperty("org.apache.log4j.RollingFileAppender#PatternLayout", "%d{ISO8601} %-5p [%t] %c - %m%n");
		DEFAULTS.setProperty("org.apache.log4j.RollingFileAppender#MaxBackupIndex", "10");
		DEFAULTS.setProperty("org.apache.log4j.RollingFileAppender#MaxFileSize", "10MB");
		DEFAULTS.setProperty("dmsupdater.scripts.skipexecute", "false");
		DEFAULTS.setProperty("dmsupdater.panels.skipmerge", "false");
	}

	private final ServerContext serverContext;
	private final File file;
	/**
	 * A key that was never set, or was removed, reads through to DEFAULTS; for example
	 * "server.execution-flag" then returns "0".
	 */
	private final Properties properties = new Properties(DEFAULTS);
	/**
	 * Only held in memory and not saved to server.xml, so it starts as NO_PROXY after every
	 * restart.
	 */
	private Proxy proxy = Proxy.NO_PROXY;

	public ServerProperties(ServerContext serverContext) {
		this.serverContext = serverContext;
		this.file = new File(serverContext.getRepositoryDir(), "server.xml");
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.loadFromXML(in);
			} catch (IOException e) {
				LOG.error("Die Datei " + file.getAbsolutePath() + " konnte nicht gelesen werden", e);
				// The copy keeps the unreadable content, because the next save replaces server.xml
				// with whatever was loaded and set since.
				File backup = new File(file.getParentFile(), file.getName() + ".unreadable");
				try {
					Files.copy(file.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
					LOG.error("Die Datei " + file.getAbsolutePath() + " wurde nach " + backup.getAbsolutePath() + " gesichert");
				} catch (IOException ex) {
					LOG.error("Die Datei " + file.getAbsolutePath() + " konnte nicht gesichert werden", ex);
				}
			}
		}
	}

	public synchronized String getProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * A null value removes the key, so later reads return the default again. The file is saved on
	 * every call, even when nothing changed.
	 */
	public synchronized void setProperty(String key, String value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.setProperty(key, value);
		}
		// Runs while the lock is held, so concurrent setters cannot interleave their writes to the
		// temporary file.
		save();
	}

	@Override
	public String getString(String key) {
		return getProperty(key);
	}

	@Override
	public void setString(String key, String value) {
		setProperty(key, value);
	}

	/**
	 * Falls back to defaultValue whenever the single-argument getInteger returns null.
	 */
	public int getInteger(String key, int defaultValue) {
		Integer value = getInteger(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * Write failures are only logged. The in-memory change made by the caller stays in effect even
	 * if the file was not updated.
	 */
	private void save() {
		// Writing to a separate .tmp file first means a failed write leaves the existing
		// server.xml untouched.
		File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
		try (OutputStream out = new FileOutputStream(tmp)) {
			properties.storeToXML(out, "PridaNex ServerProperties");
		} catch (IOException e) {
			LOG.error("Die Datei " + tmp.getAbsolutePath() + " konnte nicht geschrieben werden", e);
			return;
		}
		try {
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			LOG.error("Die Datei " + file.getAbsolutePath() + " konnte nicht ersetzt werden", e);
		}
	}

	/** Debugging ist über 'debugging.core' oder 'debugging.global' der Server-Konfiguration eingeschaltet */
	public boolean isDebugging() {
		return serverContext.getServerConfig().getBoolean("debugging.core") || serverContext.getServerConfig().getBoolean("debugging.global");
	}

	public Proxy getProxy() {
		return proxy;
	}

	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}

	public File getRepositoryPath() {
		return serverContext.getRepositoryDir();
	}

	public File getServicesPath() {
		return new File(getRepositoryPath(), "services");
	}

	public File getWorkPath() {
		return new File(getRepositoryPath(), "work");
	}

	public File getServerWorkPath() {
		return new File(getWorkPath(), "server");
	}

	/** Arbeitsverzeichnis des Cores (Client-Sessions, Update-Sicherungen); wird bei Bedarf angelegt */
	public File getCoreWorkPath() {
		// Resolves to <repository>/work/server/core. mkdirs runs on every call and also creates
		// any missing parent directories.
		File dir = new File(getServerWorkPath(), "core");
		dir.mkdirs();
		return dir;
	}

	public File getSpoolPath() {
		return new File(getRepositoryPath(), "spool");
	}

	public File getMailSpoolPath() {
		return new File(getSpoolPath(), "mail");
	}

	public File getTmpPath() {
		return serverContext.getTmpDir();
	}
}
