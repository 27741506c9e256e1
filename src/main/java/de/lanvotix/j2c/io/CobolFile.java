package de.lanvotix.j2c.io;

import com.iscobol.io.IndexedFile;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Indizierte COBOL-Datei über die Dateiverwaltung der isCOBOL-Laufzeit. Jede Operation mit einem
 * Dateistatus ungleich 0 wirft eine FileException mit diesem Status.
 *
 * @param <R> Satzart der Datei
 */
public abstract class CobolFile<R extends CobolRecord> implements AutoCloseable {

	private final String fileName;
	private final IndexedFile file;

	/**
	 * @param keys abwechselnd Schlüsselname und die Felder des Schlüssels (String[]); der erste ist
	 *             der Primärschlüssel
	 */
	protected CobolFile(String fileName, Object... keys) {
		this.fileName = fileName;
		// Insertion order is kept, so the first pair stays the primary key.
		Map<String, List<String>> keyMap = new LinkedHashMap<>();
		for (int i = 0; i < keys.length; i += 2) {
			keyMap.put((String) keys[i], Arrays.asList((String[]) keys[i + 1]));
		}
		this.file = new IndexedFile(fileName, keyMap);
	}

	private void check(int status, String operation) throws FileException {
		if (status != 0) {
			// The status is printed with two digits. For example, 5 becomes "05".
			throw new FileException(status, String.format("Datei %s: %s mit Status %02d", fileName, operation, status));
		}
	}

	/**
	 * Öffnet die Datei: "I" Eingabe, "IO" Ein-/Ausgabe, "O" Ausgabe (neu), "E" Erweitern
	 */
	public void open(String mode) throws FileException {
		check(file.open(mode), "OPEN " + mode);
	}

	/**
	 * Liest den Satz mit dem Schlüssel aus dem übergebenen Satz
	 */
	public void read(R record, String keyName) throws FileException {
		// The record's current values supply the key. On failure, check throws before fromMap, so
		// the record stays unchanged. On success, all its fields are replaced.
		Map<String, String> map = record.toMap();
		check(file.read(map, keyName), "READ");
		record.fromMap(map);
	}

	public void readNext(R record) throws FileException {
		Map<String, String> map = record.toMap();
		check(file.readNext(map), "READ NEXT");
		record.fromMap(map);
	}

	/**
	 * Positioniert für readNext; op ist "=", "&gt;" oder "&gt;="
	 */
	public void start(R record, String keyName, String op) throws FileException {
		// Only positions the file; the record itself is not changed.
		check(file.start(record.toMap(), keyName, op), "START");
	}

	@Override
	public void close() {
		// The status of close is not checked, so close never throws FileException.
		file.close();
	}
}
