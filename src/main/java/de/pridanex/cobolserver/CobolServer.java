package de.pridanex.cobolserver;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * Entfernter Zugriff auf die COBOL-Dateien eines DMS über RMI (registriert unter dem Namen "CobolServer"). Sätze und
 * Schlüssel werden als Feldname auf Wert übertragen, die Lesefunktionen liefern den COBOL-Dateistatus.
 */
public interface CobolServer extends Remote {

	/**
	 * Öffnet eine Datei
	 *
	 * @param fileName Dateiname im Datenverzeichnis
	 * @param openMode Name des {@code OpenMode}
	 * @return Handle der geöffneten Datei oder der negative Dateistatus, wenn sie nicht geöffnet werden konnte
	 */
	int open(String fileName, String openMode) throws RemoteException;

	/**
	 * Positions the handle by the given key fields and returns the COBOL file status.
	 */
	int start(int handle, String startMode, Map<String, String> key) throws RemoteException;

	int read(int handle) throws RemoteException;

	int readNext(int handle) throws RemoteException;

	/**
	 * Fields of the record on this handle, as field name to value.
	 */
	Map<String, String> getRecord(int handle) throws RemoteException;

	/**
	 * The handle must come from open; it is not valid after this call.
	 */
	void close(int handle) throws RemoteException;
}
