/*
 * CobolIO over a file held by a remote CobolServer reached through RMI. The constructor creates
 * the FD record, derives the file name, opens the file and keeps the returned handle. start, read
 * and readNext forward to the server with that handle, and a successful read copies the server
 * record into the local record. close releases the handle. The expected call order is construct,
 * optionally start, read or readNext, getRecord, close. Every RemoteException is wrapped in a
 * CobolRuntimeException.
 */
package _test.cobol.acudataproxy;

import de.pridanex.cobolserver.CobolServer;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.dms.cobol.acucobol.io.CobolFileException;
import de.pridanex.core.dms.cobol.acucobol.io.CobolIO;
import de.pridanex.core.dms.cobol.acucobol.io.OpenMode;
import de.pridanex.core.dms.cobol.acucobol.io.StartMode;
import de.pridanex.core.dms.cobol.acucobol.types.CobolStructure;
import de.pridanex.core.dms.cobol.acucobol.types.CommonFile;
import de.pridanex.core.dms.cobol.acucobol.types.CompanyFile;

import java.rmi.RemoteException;

/**
 * {@link CobolIO} auf einer Datei des entfernten {@link CobolServer}
 *
 * @param <E> FD der Datei
 */
class RemoteCobolIOProxy<E extends CobolStructure> implements CobolIO<E> {

	private final CobolServer runtime;

	private final E record;

	/**
	 * Handle from the server's open, non-negative once construction succeeds, and passed to every
	 * later call.
	 */
	private final int handle;

	/**
	 * @param firma Firmennummer einer Firmendatei, -1 für eine gemeinsame Datei
	 */
	RemoteCobolIOProxy(final CobolServer runtime, final Class<E> fd, final int firma, final OpenMode openMode) throws CobolFileException, CobolRuntimeException {
		this.runtime = runtime;
		try {
			// The FD needs an accessible no-argument constructor. Otherwise the reflective failure
			// becomes a CobolRuntimeException naming the FD.
			record = fd.getDeclaredConstructor().newInstance();
		} catch (final ReflectiveOperationException e) {
			throw new CobolRuntimeException("FD " + fd.getSimpleName() + " kann nicht erzeugt werden", e);
		}
		// firma >= 0 requires a CompanyFile FD, and a negative firma requires a CommonFile FD; the
		// wrong one throws ClassCastException. For example, firma 3 calls fileName(3), and -1
		// calls fileName().
		final String fileName = firma >= 0 ? ((CompanyFile) record).fileName(firma) : ((CommonFile) record).fileName();
		try {
			handle = runtime.open(fileName, openMode.name());
		} catch (final RemoteException e) {
			throw new CobolRuntimeException(e);
		}
		// A negative handle signals failure, and its negation is reported as the file status; for
		// example, -7 gives status 7.
		if (handle < 0)
			throw new CobolFileException(-handle, "Die Datei " + fileName + " konnte nicht geöffnet werden");
	}

	@Override
	public int start(final StartMode mode, final CobolStructure key) throws CobolRuntimeException {
		try {
			// The key travels as a map, and the server status is returned unchanged; the local
			// record is not touched.
			return runtime.start(handle, mode.name(), key.toMap());
		} catch (final RemoteException e) {
			throw new CobolRuntimeException(e);
		}
	}

	@Override
	public int read() throws CobolRuntimeException {
		try {
			return fetch(runtime.read(handle));
		} catch (final RemoteException e) {
			throw new CobolRuntimeException(e);
		}
	}

	@Override
	public int readNext() throws CobolRuntimeException {
		try {
			return fetch(runtime.readNext(handle));
		} catch (final RemoteException e) {
			throw new CobolRuntimeException(e);
		}
	}

	/** Übernimmt nach einem erfolgreichen Lesen den Satz */
	private int fetch(final int status) throws RemoteException {
		// The record is copied only on status 0, so after a failed read it keeps the values of the
		// last successful read.
		if (status == 0)
			record.fromMap(runtime.getRecord(handle));
		return status;
	}

	@Override
	public E getRecord() {
		// Always the same instance, whose fields change with each successful read.
		return record;
	}

	@Override
	public void close() throws CobolRuntimeException {
		try {
			// No local state is cleared, and the handle is not meant to be used after close.
			runtime.close(handle);
		} catch (final RemoteException e) {
			throw new CobolRuntimeException(e);
		}
	}
}
