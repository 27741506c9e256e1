package de.pridanex.core.dms.cobol.acucobol.io;

import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.dms.cobol.acucobol.types.CobolStructure;

/**
 * Geöffnete COBOL-Datei der ACU-Laufzeit. Die Lesefunktionen liefern den Dateistatus (0 = ok,
 * 10 = Dateiende); der gelesene Satz steht danach in getRecord().
 *
 * @param <E> FD der Datei
 */
public interface CobolIO<E> extends AutoCloseable {

	/**
	 * Positioniert für readNext auf den Schlüssel
	 */
	int start(StartMode mode, CobolStructure key) throws CobolRuntimeException;

	/**
	 * Liest den nächsten Satz ab der START-Position
	 */
	int read() throws CobolRuntimeException;

	/**
	 * Reads the following record in key order, with the same status convention as read: 10 means
	 * end of file.
	 */
	int readNext() throws CobolRuntimeException;

	E getRecord();

	/**
	 * Narrowed to CobolRuntimeException so try-with-resources needs no handler for a general
	 * Exception.
	 */
	@Override
	void close() throws CobolRuntimeException;
}
