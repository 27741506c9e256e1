/*
 * Opens COBOL files from their descriptors and reads them. open builds the file object through the
 * descriptor, opens it with the mode's code and wraps it in a FileHandle, which the caller must
 * close. The stream variants read every record into a list and close the file before the stream is
 * returned, so a stream never holds a file open. withFile closes the handle after the consumer
 * returns or throws.
 */
package de.pridanex.core.dms.cobol.iscobol.io;

import de.lanvotix.j2c.io.CobolFile;
import de.lanvotix.j2c.io.CobolRecord;
import de.lanvotix.j2c.io.FileException;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * Öffnet die COBOL-Dateien des DMS über ihre Beschreibung (SystemFiles, ClientFiles)
 */
public final class FileFactory {

	/** Dateistatus für das Dateiende */
	private static final int STATUS_EOF = 10;

	/**
	 * FileConsumer and FileFunction exist because their bodies may throw the checked
	 * FileException, which the java.util.function types cannot declare.
	 */
	@FunctionalInterface
	public interface FileConsumer<T> {
		void accept(T t) throws FileException;
	}

	@FunctionalInterface
	public interface FileFunction<T, U> {
		U apply(T t) throws FileException;
	}

	private FileFactory() {
	}

	private static <F extends CobolFile<R>, R extends CobolRecord> FileHandle<F, R> open(FileDescriptor<F, R> descriptor, String fileName, OpenMode mode)
			throws FileException {
		F file = descriptor.createFile(fileName);
		// If open throws, the exception propagates and the caller gets no handle.
		file.open(mode.getCode());
		return new FileHandle<>(descriptor, file);
	}

	public static <F extends CobolFile<R>, R extends CobolRecord> FileHandle<F, R> openFile(SystemFile<F, R> file, OpenMode mode) throws FileException {
		return open(file, file.getFileName(), mode);
	}

	public static <F extends CobolFile<R>, R extends CobolRecord> FileHandle<F, R> openFile(ClientFile<F, R> file, int firma, OpenMode mode)
			throws FileException {
		return open(file, file.getFileName(firma), mode);
	}

	/**
	 * Liest alle Sätze der Datei in Schlüsselfolge; die Datei ist danach wieder geschlossen
	 */
	private static <F extends CobolFile<R>, R extends CobolRecord> List<R> readAll(FileHandle<F, R> handle) throws FileException {
		List<R> records = new ArrayList<>();
		// The existing handle is used as the resource, so the file is closed on the EOF return and
		// when another status is rethrown.
		try (handle) {
			while (true) {
				// Each read gets a fresh record because every record stays in the list; reusing
				// one instance would fill the list with the same object.
				R record = handle.createRecord();
				try {
					handle.getFile().readNext(record);
				} catch (FileException e) {
					// Only status 10 ends the loop normally and returns what was collected, so an
					// empty file gives an empty list. Every other status is rethrown.
					if (e.getPrimaryCode() == STATUS_EOF) {
						return records;
					}
					throw e;
				}
				records.add(record);
			}
		}
	}

	public static <F extends CobolFile<R>, R extends CobolRecord> Stream<R> stream(SystemFile<F, R> file, OpenMode mode) throws FileException {
		return readAll(openFile(file, mode)).stream();
	}

	public static <F extends CobolFile<R>, R extends CobolRecord> Stream<R> stream(ClientFile<F, R> file, int firma, OpenMode mode) throws FileException {
		return readAll(openFile(file, firma, mode)).stream();
	}

	public static <F extends CobolFile<R>, R extends CobolRecord> void withFile(ClientFile<F, R> file, int firma, OpenMode mode,
			FileConsumer<FileHandle<F, R>> consumer) throws FileException {
		try (FileHandle<F, R> handle = openFile(file, firma, mode)) {
			consumer.accept(handle);
		}
	}

	public static <F extends CobolFile<R>, R extends CobolRecord, T> T withStream(ClientFile<F, R> file, int firma, OpenMode mode,
			FileFunction<Stream<R>, T> function) throws FileException {
		// The file has already been read completely and closed when the function runs, so the
		// function works on the records held in memory.
		return function.apply(stream(file, firma, mode));
	}
}
