/*
 * An opened COBOL file kept together with its descriptor, so callers can make empty records of the
 * matching type. close() closes the file, which lets FileFactory use the handle in
 * try-with-resources.
 */
package de.pridanex.core.dms.cobol.iscobol.io;

import de.lanvotix.j2c.io.CobolFile;
import de.lanvotix.j2c.io.CobolRecord;

/**
 * Geöffnete COBOL-Datei; schließt die Datei mit close()
 */
public class FileHandle<F extends CobolFile<R>, R extends CobolRecord> implements AutoCloseable {

	private final FileDescriptor<F, R> descriptor;
	private final F file;

	FileHandle(FileDescriptor<F, R> descriptor, F file) {
		this.descriptor = descriptor;
		this.file = file;
	}

	public F getFile() {
		return file;
	}

	/**
	 * Neuer, leerer Satz der Datei
	 */
	public R createRecord() {
		return descriptor.createRecord();
	}

	@Override
	public void close() {
		file.close();
	}
}
