/*
 * Stand-in des entfernten COBOL-Servers (nicht das Produkt des Herstellers): implementiert
 * de.pridanex.cobolserver.CobolServer über den Stand-in-Datendateien eines DMS (com.iscobol.io.IndexedFile
 * im Datenverzeichnis, das FILE_PREFIX der Laufzeit) und bindet sich in einer eigenen RMI-Registry unter
 * "CobolServer": java standin.cobolserver.CobolFileServer <port> <datenverzeichnis>. Primärschlüssel
 * einer Datei ist das erste Feld ihrer Sätze; ein START positioniert über die Felder des übergebenen
 * Schlüssels.
 */
package standin.cobolserver;

import com.iscobol.io.IndexedFile;

import de.pridanex.cobolserver.CobolServer;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class CobolFileServer implements CobolServer {

	private static final Map<String, String> OPEN_MODES = Map.of("INPUT", "I", "OUTPUT", "O", "I_O", "IO", "EXTEND", "E");
	private static final Map<String, String> START_MODES = Map.of("EQUAL", "=", "GREATER", ">", "NOT_LESS", ">=");

	private record Handle(IndexedFile file, Map<String, List<String>> keys, Map<String, String> record) {
	}

	/** Hält die exportierten Server erreichbar: die Registry hält nur ihre Stubs */
	private static final List<CobolFileServer> EXPORTED = new CopyOnWriteArrayList<>();

	private final Map<Integer, Handle> handles = new ConcurrentHashMap<>();
	private final AtomicInteger nextHandle = new AtomicInteger(1);

	@Override
	public synchronized int open(String fileName, String openMode) {
		String mode = OPEN_MODES.get(openMode);
		if (mode == null) {
			return -90;
		}
		List<Map<String, String>> records;
		try {
			records = IndexedFile.load(fileName);
		} catch (IOException e) {
			return -30;
		}
		Map<String, List<String>> keys = new HashMap<>();
		keys.put("", records == null || records.isEmpty() ? List.of() : List.of(records.get(0).keySet().iterator().next()));
		IndexedFile file = new IndexedFile(fileName, keys);
		int status = file.open(mode);
		if (status != 0) {
			return -status;
		}
		int handle = nextHandle.getAndIncrement();
		handles.put(handle, new Handle(file, keys, new LinkedHashMap<>()));
		return handle;
	}

	private Handle handle(int handle) throws RemoteException {
		Handle h = handles.get(handle);
		if (h == null) {
			throw new RemoteException("Unbekanntes Handle " + handle);
		}
		return h;
	}

	@Override
	public synchronized int start(int handle, String startMode, Map<String, String> key) throws RemoteException {
		Handle h = handle(handle);
		String name = String.join("+", key.keySet());
		h.keys().put(name, new ArrayList<>(key.keySet()));
		return h.file().start(new HashMap<>(key), name, START_MODES.getOrDefault(startMode, ">="));
	}

	@Override
	public synchronized int read(int handle) throws RemoteException {
		return readNext(handle);
	}

	@Override
	public synchronized int readNext(int handle) throws RemoteException {
		Handle h = handle(handle);
		return h.file().readNext(h.record());
	}

	@Override
	public synchronized Map<String, String> getRecord(int handle) throws RemoteException {
		return new LinkedHashMap<>(handle(handle).record());
	}

	@Override
	public synchronized void close(int handle) throws RemoteException {
		Handle h = handles.remove(handle);
		if (h != null) {
			h.file().close();
		}
	}

	/**
	 * Legt die Registry auf dem Port an und bindet den Server über dem Datenverzeichnis unter "CobolServer"
	 */
	public static Registry start(int port, Path dataDir) throws RemoteException {
		System.setProperty("iscobol.file.prefix", dataDir.toAbsolutePath().toString());
		Registry registry = LocateRegistry.createRegistry(port);
		CobolFileServer server = new CobolFileServer();
		EXPORTED.add(server);
		registry.rebind("CobolServer", UnicastRemoteObject.exportObject(server, 0));
		return registry;
	}

	public static void main(String[] args) throws RemoteException {
		if (args.length != 2) {
			System.out.println("Aufruf: CobolFileServer <port> <datenverzeichnis>");
			System.exit(1);
		}
		start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("Stand-in CobolServer auf Port " + args[0] + " über " + Paths.get(args[1]).toAbsolutePath());
	}
}
