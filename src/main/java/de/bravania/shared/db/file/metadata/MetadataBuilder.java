/*
 * Collects file metadata through chained setters and turns it into an immutable Metadata on build.
 * Direction, process id and the other references stay null unless set, the file type starts at
 * DEFAULT and the error flag at false. Tags accumulate in call order, duplicates included; build
 * copies them, so one builder can produce several Metadata objects and later addTag calls don't
 * reach ones already built.
 */
package de.bravania.shared.db.file.metadata;

import java.util.ArrayList;
import java.util.List;

import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;

/**
 * Baut die {@link Metadata} einer Datei
 */
public class MetadataBuilder {

	private Metadata.Direction direction;
	/**
	 * isTraceFile and isArchiveFile both overwrite this field, so the last of them called wins.
	 */
	private Metadata.FileType fileType = Metadata.FileType.DEFAULT;
	private boolean errorFile;
	private Integer processId;
	private String description;
	private Brand brand;
	private Interface dmsInterface;
	private String reference;
	private final List<String> tags = new ArrayList<>();

	public MetadataBuilder setDirection(Metadata.Direction direction) {
		this.direction = direction;
		return this;
	}

	/** Kennzeichnet eine Protokolldatei eines Datenaustauschs */
	public MetadataBuilder isTraceFile() {
		this.fileType = Metadata.FileType.TRACE;
		return this;
	}

	/** Kennzeichnet eine zu archivierende Datei */
	public MetadataBuilder isArchiveFile() {
		this.fileType = Metadata.FileType.ARCHIVE;
		return this;
	}

	public MetadataBuilder isErrorFile() {
		return setErrorFile(true);
	}

	public MetadataBuilder setErrorFile(boolean errorFile) {
		this.errorFile = errorFile;
		return this;
	}

	/**
	 * Stored boxed; once set, no setter here brings it back to null.
	 */
	public MetadataBuilder setProcessId(int processId) {
		this.processId = processId;
		return this;
	}

	public MetadataBuilder withDescription(String description) {
		this.description = description;
		return this;
	}

	public MetadataBuilder setBrand(Brand brand) {
		this.brand = brand;
		return this;
	}

	public MetadataBuilder setInterface(Interface dmsInterface) {
		this.dmsInterface = dmsInterface;
		return this;
	}

	public MetadataBuilder setReference(String reference) {
		this.reference = reference;
		return this;
	}

	public MetadataBuilder addTag(String tag) {
		this.tags.add(tag);
		return this;
	}

	public Metadata build() {
		return new Metadata(direction, fileType, errorFile, processId, description, brand, dmsInterface, reference, new ArrayList<>(tags));
	}
}
