/*
 * Describes one COBOL file by its file class, record class and base name, and makes new instances
 * of both by reflection. SystemFile and ClientFile derive the concrete file name from the base
 * name, and FileFactory and FileHandle call the package-private create methods.
 */
package de.pridanex.core.dms.cobol.iscobol.io;

import de.lanvotix.j2c.io.CobolFile;
import de.lanvotix.j2c.io.CobolRecord;

/**
 * Beschreibung einer COBOL-Datei: Dateiklasse, Satzklasse und Dateiname
 */
public abstract class FileDescriptor<F extends CobolFile<R>, R extends CobolRecord> {

	private final Class<F> fileClass;
	private final Class<R> recordClass;
	private final String name;

	protected FileDescriptor(Class<F> fileClass, Class<R> recordClass, String name) {
		this.fileClass = fileClass;
		this.recordClass = recordClass;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Needs a public constructor taking the file name as its only String argument. Any reflective
	 * failure becomes an IllegalStateException that keeps the cause, including an exception thrown
	 * inside that constructor.
	 */
	F createFile(String fileName) {
		try {
			return fileClass.getConstructor(String.class).newInstance(fileName);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Dateiklasse " + fileClass.getName() + " kann nicht erzeugt werden", e);
		}
	}

	/**
	 * Needs a public no-argument constructor, and every call returns a new record.
	 */
	R createRecord() {
		try {
			return recordClass.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Satzklasse " + recordClass.getName() + " kann nicht erzeugt werden", e);
		}
	}
}
