package de.pridanex.core.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import de.renvofen.commons.config.impl.AbstractCombinedConfig;

/**
 * Einstellungen in einer Properties-Datei. Jede Änderung wird sofort gespeichert (über eine
 * temporäre Datei, die die alte ersetzt). Ohne Datei bleiben die Werte nur im Speicher.
 */
public class PersistenceConfiguration extends AbstractCombinedConfig {

	private final File file;
	private final Properties properties = new Properties();

	/**
	 * Liest die Datei ein; fehlt sie, beginnt die Konfiguration leer und die Datei entsteht beim
	 * ersten Speichern.
	 *
	 * @throws IOException wenn die vorhandene Datei nicht gelesen werden kann
	 */
	public PersistenceConfiguration(File file) throws IOException {
		this.file = file;
		// A missing file is not an error. The directory and file are created on the first save.
		if (file.exists()) {
			try (InputStream in = Files.newInputStream(file.toPath())) {
				properties.load(in);
			}
		}
	}

	/** Konfiguration nur im Speicher mit einer Kopie der angegebenen Werte */
	public PersistenceConfiguration(Properties values) {
		// No file, so save() never writes and the values are lost with the object. A null argument
		// gives an empty configuration.
		this.file = null;
		if (values != null)
			properties.putAll(values);
	}

	@Override
	public synchronized String getString(String key) {
		return properties.getProperty(key);
	}

	@Override
	public synchronized void setString(String key, String value) {
		// A null value removes the key, so getString returns null afterwards.
		if (value == null)
			properties.remove(key);
		else
			properties.setProperty(key, value);
		// The value is changed in memory before saving. If saving fails, the UncheckedIOException
		// leaves memory and file out of step.
		save();
	}

	public Boolean getBoolean(int company, String key, boolean defaultValue) {
		return getBoolean(transformKey(company, key), defaultValue);
	}

	public void delete(int company, String key) {
		delete(transformKey(company, key));
	}

	/** @return eine Kopie aller Werte */
	public synchronized Properties getProperties() {
		// A copy, so callers cannot change the values without going through save().
		Properties copy = new Properties();
		copy.putAll(properties);
		return copy;
	}

	/** Ersetzt alle Werte durch die angegebenen und speichert */
	public synchronized void replaceProperties(Properties newProperties) {
		properties.clear();
		properties.putAll(newProperties);
		save();
	}

	/**
	 * Runs under the caller's lock, so two saves never write the temporary file at the same time.
	 */
	private void save() {
		if (file == null)
			return;
		try {
			File dir = file.getAbsoluteFile().getParentFile();
			if (dir != null)
				Files.createDirectories(dir.toPath());
			// The temporary file lies in the target directory. The move then replaces the old file
			// without leaving a half-written file under the real name.
			File tmp = new File(dir, file.getName() + ".tmp");
			try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
				properties.store(out, null);
			}
			Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException("Konnte die Einstellungen nicht speichern: " + file, e);
		}
	}

}
