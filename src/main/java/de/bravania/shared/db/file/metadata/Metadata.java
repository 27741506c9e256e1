/*
 * Immutable description of one file in the database file server: direction, file type, error flag,
 * process id, description, brand, interface, reference and tags. MetadataBuilder.build calls the
 * package-private constructor with its own copy of the tags, which the constructor wraps
 * read-only.
 */
package de.bravania.shared.db.file.metadata;

import java.util.Collections;
import java.util.List;

import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;

/**
 * Beschreibende Angaben zu einer Datei des Datenbank-Dateiservers
 */
public class Metadata {

	/** Richtung der Daten aus Sicht des Servers */
	public enum Direction {
		Incoming, Outgoing, Local
	}

	/** Art der Datei */
	public enum FileType {
		/**
		 * DEFAULT unless the builder marked the file as trace or archive.
		 */
		DEFAULT, TRACE, ARCHIVE
	}

	private final Direction direction;
	private final FileType fileType;
	private final boolean errorFile;
	/**
	 * Null when the builder had no process id set.
	 */
	private final Integer processId;
	private final String description;
	private final Brand brand;
	private final Interface dmsInterface;
	private final String reference;
	private final List<String> tags;

	/**
	 * Package-private, so code outside the package obtains instances through
	 * MetadataBuilder.build.
	 */
	Metadata(Direction direction, FileType fileType, boolean errorFile, Integer processId, String description, Brand brand,
			Interface dmsInterface, String reference, List<String> tags) {
		this.direction = direction;
		this.fileType = fileType;
		this.errorFile = errorFile;
		this.processId = processId;
		this.description = description;
		this.brand = brand;
		this.dmsInterface = dmsInterface;
		this.reference = reference;
		// The wrapper makes getTags read-only for callers; a null list would throw here, but build
		// always passes a fresh ArrayList.
		this.tags = Collections.unmodifiableList(tags);
	}

	public Direction getDirection() {
		return direction;
	}

	public FileType getFileType() {
		return fileType;
	}

	public boolean isErrorFile() {
		return errorFile;
	}

	public Integer getProcessId() {
		return processId;
	}

	public String getDescription() {
		return description;
	}

	public Brand getBrand() {
		return brand;
	}

	public Interface getInterface() {
		return dmsInterface;
	}

	public String getReference() {
		return reference;
	}

	public List<String> getTags() {
		return tags;
	}
}
