package de.pridanex.core.utils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lädt native Bibliotheken, jede nur einmal. Gesucht wird im Verzeichnis der System-Property
 * 'pridanex.native.path', sonst im java.library.path.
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
		// Guarded by the class lock, so concurrent calls load each library at most once.
		if (LOADED.contains(name)) {
			return;
		}
		// mapLibraryName turns "foo" into "foo.dll" on Windows and "libfoo.so" on Linux.
		File file = new File(System.getProperty("pridanex.native.path", ""), System.mapLibraryName(name));
		try {
			// If the property is set but the file is missing, this falls back to
			// java.library.path.
			if (System.getProperty("pridanex.native.path") != null && file.isFile()) {
				System.load(file.getAbsolutePath());
			} else {
				System.loadLibrary(name);
			}
		} catch (UnsatisfiedLinkError | SecurityException e) {
			throw new IllegalStateException("Native Bibliothek '" + name + "' konnte nicht geladen werden: " + e.getMessage(), e);
		}
		// A name is recorded only after it loads successfully, so a failed load is retried on the
		// next call.
		LOADED.add(name);
		LOG.debug("Native Bibliothek '" + name + "' geladen");
	}
}
