/*
 * Stand-in der DMS-Daten (nicht das Produkt des Herstellers): Zugriff der Stand-in-Programme auf
 * die Stand-in-Datendateien (siehe com.iscobol.io.IndexedFile) und auf Dateien des
 * Temporärverzeichnisses des DMS.
 */
package standin.dms;

import com.iscobol.io.IndexedFile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class Data {

	private Data() {
	}

	/**
	 * Alle Sätze der Datei; eine fehlende Datei hat keine Sätze
	 */
	static List<Map<String, String>> all(String file) {
		try {
			List<Map<String, String>> records = IndexedFile.load(file);
			return records == null ? new ArrayList<>() : records;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static boolean exists(String file) {
		return IndexedFile.path(file).toFile().exists();
	}

	static void save(String file, List<Map<String, String>> records) {
		try {
			IndexedFile.save(file, records);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Erster Satz, dessen Feld (ohne Leerzeichen, Zahlen ohne führende Nullen) dem Wert entspricht
	 */
	static Map<String, String> find(List<Map<String, String>> records, String field, Object value) {
		for (Map<String, String> r : records) {
			if (same(r.get(field), String.valueOf(value))) {
				return r;
			}
		}
		return null;
	}

	static boolean same(String a, String b) {
		String x = a == null ? "" : a.strip();
		String y = b == null ? "" : b.strip();
		if (x.matches("\\d+") && y.matches("\\d+")) {
			return Long.parseLong(x) == Long.parseLong(y);
		}
		return x.equals(y);
	}

	static String get(Map<String, String> record, String field) {
		String v = record == null ? null : record.get(field);
		return v == null ? "" : v.strip();
	}

	static long num(Map<String, String> record, String field) {
		String v = get(record, field);
		return v.isEmpty() ? 0 : Long.parseLong(v);
	}

	static long max(List<Map<String, String>> records, String field) {
		return records.stream().mapToLong(r -> num(r, field)).max().orElse(0);
	}

	static Comparator<Map<String, String>> byNumber(String field) {
		return Comparator.comparingLong(r -> num(r, field));
	}

	/**
	 * Wurzel der Laufzeit (iscobol.root, das DMS-Verzeichnis)
	 */
	static Path root() {
		return Paths.get(System.getProperty("iscobol.root", ".")).toAbsolutePath();
	}

	/**
	 * Dateiname eines Programms: absolut, relativ zum DMS-Verzeichnis oder zum Temporärverzeichnis
	 */
	static Path file(String name) {
		Path p = Paths.get(name.strip());
		if (p.isAbsolute()) {
			return p;
		}
		// Pfade relativ zum DMS-Verzeichnis (z.B. transfer/...), sonst im Temporärverzeichnis
		return root().resolve(p).toFile().exists() ? root().resolve(p) : root().resolve("tmp").resolve(p);
	}

	/**
	 * Datenverzeichnis der Laufzeit (für Schnittstellenordner wie seat/out)
	 */
	static Path dataDir() {
		return IndexedFile.dataDirectory();
	}
}
