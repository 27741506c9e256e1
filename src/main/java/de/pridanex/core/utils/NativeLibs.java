package de.pridanex.core.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lädt native Bibliotheken passend zu Betriebssystem und Architektur, jede nur einmal. Gesucht wird im
 * Verzeichnis der System-Property 'pridanex.native.path', dann im Klassenpfad unter
 * /native/&lt;os&gt;-&lt;arch&gt;/ und zuletzt im java.library.path.
 */
public final class NativeLibs {

	private static final Logger LOG = LoggerFactory.getLogger(NativeLibs.class);

	private static final Set<String> LOADED = new HashSet<>();

	private NativeLibs() {
	}

	/**
	 * @throws IllegalStateException wenn die Bibliothek nicht geladen werden kann
	 */
	public static synchronized void loadAuto(String name) {
		if (LOADED.contains(name)) {
			return;
		}
		String fileName = System.mapLibraryName(name);
		try {
			String dir = System.getProperty("pridanex.native.path");
			if (dir != null && new File(dir, fileName).isFile()) {
				System.load(new File(dir, fileName).getAbsolutePath());
			} else {
				String resource = "/native/" + platform() + "/" + fileName;
				try (InputStream in = NativeLibs.class.getResourceAsStream(resource)) {
					if (in != null) {
						Path tmp = Files.createTempDirectory("native").resolve(fileName);
						Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
						tmp.toFile().deleteOnExit();
						System.load(tmp.toAbsolutePath().toString());
					} else {
						System.loadLibrary(name);
					}
				}
			}
		} catch (IOException | UnsatisfiedLinkError | SecurityException e) {
			throw new IllegalStateException("Native Bibliothek '" + name + "' (" + platform() + ") konnte nicht geladen werden: " + e.getMessage(), e);
		}
		LOADED.add(name);
		LOG.debug("Native Bibliothek '" + name + "' geladen");
	}

	static String platform() {
		String os = Utils.isWindowsOS() ? "windows" : System.getProperty("os.name", "unknown").toLowerCase().replaceAll("\\s+", "");
		String arch = System.getProperty("os.arch", "unknown").contains("64") ? "x64" : "x86";
		return os + "-" + arch;
	}
}
