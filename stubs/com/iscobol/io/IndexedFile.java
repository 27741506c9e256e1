/*
 * Stand-in der isCOBOL-Dateiverwaltung (c-tree Dateien, nicht das Produkt des Herstellers).
 * Eine indizierte Datei ist hier eine Textdatei <name>.dat im Datenverzeichnis: ein Satz je Zeile,
 * Felder als NAME=Wert durch Tabulatoren getrennt (cp1252). Schlüssel sind Listen von Feldern;
 * numerische Werte werden numerisch, alle anderen ohne Leerzeichen am Ende verglichen.
 * Dateistatus wie COBOL-85: 0 ok, 10 Dateiende, 23 nicht gefunden, 35 Datei fehlt, 47 falscher
 * Öffnungsmodus. Die Stand-in-Programme schreiben ganze Dateien (load/save).
 */
package com.iscobol.io;

import com.iscobol.rts.IscobolRuntimeException;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class IndexedFile implements AutoCloseable {

	private static final Charset CHARSET = Charset.forName("cp1252");
	private static final Set<IndexedFile> OPEN = ConcurrentHashMap.newKeySet();

	private final String name;
	private final Map<String, List<String>> keys;
	private final String primaryKey;
	private List<Map<String, String>> records;
	private String mode;
	private String currentKey;
	private int position = -1;
	private boolean modified;

	/**
	 * @param keys Schlüsselname auf die Felder des Schlüssels; der erste ist der Primärschlüssel
	 */
	public IndexedFile(String name, Map<String, List<String>> keys) {
		this.name = name.toLowerCase();
		this.keys = keys;
		this.primaryKey = keys.keySet().iterator().next();
	}

	/**
	 * Datenverzeichnis: iscobol.file.prefix, wenn gesetzt, sonst das c-tree Datenverzeichnis der
	 * CPS-Struktur unter iscobol.root, sonst dessen Ordner daten
	 */
	public static Path dataDirectory() {
		if (System.getProperty("iscobol.file.prefix") != null) {
			return Paths.get(System.getProperty("iscobol.file.prefix")).toAbsolutePath();
		}
		Path root = Paths.get(System.getProperty("iscobol.root", ".")).toAbsolutePath();
		if (root.getParent() != null && root.getParent().getParent() != null) {
			Path ctree = root.getParent().getParent().resolve("db").resolve("data").resolve("ctree").resolve("data");
			if (Files.isDirectory(ctree)) {
				return ctree;
			}
		}
		return root.resolve("daten");
	}

	public static Path path(String name) {
		return dataDirectory().resolve(name.toLowerCase() + ".dat");
	}

	/**
	 * Prüft die Adresse des Indexservers (#port@host): nur ein Server dieses Rechners ist erreichbar
	 */
	private static void checkServer() {
		String server = System.getProperty("iscobol.file.index.server");
		if (server == null || !server.contains("@")) {
			return;
		}
		String host = server.substring(server.indexOf('@') + 1);
		try {
			InetAddress address = InetAddress.getByName(host);
			if (address.isLoopbackAddress() || address.isAnyLocalAddress() || NetworkInterface.getByInetAddress(address) != null) {
				return;
			}
		} catch (UnknownHostException | SocketException e) {
			// wie nicht erreichbar
		}
		throw new IscobolRuntimeException("c-tree init ERROR: Server " + server + " nicht erreichbar");
	}

	public static synchronized List<Map<String, String>> load(String name) throws IOException {
		Path path = path(name);
		List<Map<String, String>> list = new ArrayList<>();
		if (!Files.exists(path)) {
			return null;
		}
		for (String line : Files.readAllLines(path, CHARSET)) {
			if (line.isBlank()) {
				continue;
			}
			Map<String, String> rec = new LinkedHashMap<>();
			for (String field : line.split("\t")) {
				int eq = field.indexOf('=');
				if (eq > 0) {
					rec.put(field.substring(0, eq), field.substring(eq + 1));
				}
			}
			list.add(rec);
		}
		return list;
	}

	public static synchronized void save(String name, List<Map<String, String>> records) throws IOException {
		Path path = path(name);
		Files.createDirectories(path.getParent());
		List<String> lines = new ArrayList<>();
		for (Map<String, String> rec : records) {
			StringBuilder sb = new StringBuilder();
			rec.forEach((k, v) -> {
				if (sb.length() > 0) {
					sb.append('\t');
				}
				sb.append(k).append('=').append(v == null ? "" : v.stripTrailing().replace('\t', ' ').replace('\n', ' '));
			});
			lines.add(sb.toString());
		}
		Files.write(path, lines, CHARSET);
	}

	private static int compareValue(String a, String b) {
		String x = a == null ? "" : a.strip();
		String y = b == null ? "" : b.strip();
		if (x.matches("-?\\d+") && y.matches("-?\\d+")) {
			return Long.compare(Long.parseLong(x), Long.parseLong(y));
		}
		if (x.isEmpty() && y.matches("-?\\d+")) {
			return Long.compare(0, Long.parseLong(y));
		}
		if (y.isEmpty() && x.matches("-?\\d+")) {
			return Long.compare(Long.parseLong(x), 0);
		}
		return x.compareTo(y);
	}

	private Comparator<Map<String, String>> comparator(String key) {
		List<String> fields = keys.get(key);
		if (fields == null) {
			throw new IscobolRuntimeException("Unbekannter Schlüssel " + key + " in Datei " + name);
		}
		return (a, b) -> {
			for (String f : fields) {
				int c = compareValue(a.get(f), b.get(f));
				if (c != 0) {
					return c;
				}
			}
			return 0;
		};
	}

	/**
	 * Öffnet die Datei: I (Eingabe), IO (Ein-/Ausgabe), O (neu anlegen), E (erweitern)
	 */
	public int open(String openMode) {
		checkServer();
		try {
			// Opening a file that is already open is not refused here and simply reloads it,
			// unlike COBOL, which answers such an OPEN with status 41.
			List<Map<String, String>> loaded = load(name);
			if (loaded == null) {
				if ("I".equals(openMode) || "IO".equals(openMode)) {
					return 35;
				}
				loaded = new ArrayList<>();
				modified = true;
			}
			if ("O".equals(openMode)) {
				loaded.clear();
				modified = true;
			}
			records = loaded;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		mode = openMode;
		currentKey = primaryKey;
		records.sort(comparator(primaryKey));
		position = -1;
		OPEN.add(this);
		return 0;
	}

	private int find(Map<String, String> rec, String key) {
		Comparator<Map<String, String>> c = comparator(key);
		for (int i = 0; i < records.size(); i++) {
			if (c.compare(records.get(i), rec) == 0) {
				return i;
			}
		}
		return -1;
	}

	public int read(Map<String, String> rec, String key) {
		if (records == null || "O".equals(mode) || "E".equals(mode)) {
			return 47;
		}
		if (!key.equals(currentKey)) {
			currentKey = key;
			records.sort(comparator(key));
		}
		int i = find(rec, key);
		if (i < 0) {
			position = -1;
			return 23;
		}
		position = i;
		rec.clear();
		rec.putAll(records.get(i));
		return 0;
	}

	/**
	 * Positioniert vor den ersten Satz, dessen Schlüssel die Bedingung (=, >, >=) erfüllt
	 */
	public int start(Map<String, String> rec, String key, String op) {
		// Only a file that is not open gives status 47 here, while COBOL also answers 47 to a
		// START on a file opened OUTPUT or EXTEND.
		if (records == null) {
			return 47;
		}
		currentKey = key;
		Comparator<Map<String, String>> c = comparator(key);
		records.sort(c);
		for (int i = 0; i < records.size(); i++) {
			int cmp = c.compare(records.get(i), rec);
			if ((">=".equals(op) && cmp >= 0) || (">".equals(op) && cmp > 0) || ("=".equals(op) && cmp == 0)) {
				position = i - 1;
				return 0;
			}
		}
		position = records.size();
		return 23;
	}

	public int readNext(Map<String, String> rec) {
		if (records == null || "O".equals(mode) || "E".equals(mode)) {
			return 47;
		}
		// Each further READ NEXT after the end of the file gives status 10 again here, while COBOL
		// answers 46 to a sequential READ once an earlier one has reached the end.
		if (position + 1 >= records.size()) {
			position = records.size();
			return 10;
		}
		position++;
		rec.clear();
		rec.putAll(records.get(position));
		return 0;
	}

	@Override
	public void close() {
		if (records != null && modified) {
			try {
				records.sort(comparator(primaryKey));
				save(name, records);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		records = null;
		modified = false;
		OPEN.remove(this);
	}

	public static void closeAll() {
		for (IndexedFile f : new ArrayList<>(OPEN)) {
			f.close();
		}
	}
}
