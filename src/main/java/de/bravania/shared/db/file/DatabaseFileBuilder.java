package de.bravania.shared.db.file;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import de.bravania.shared.db.file.metadata.Metadata;

/**
 * Sammelt die Angaben einer neuen Datei; {@link #build()} speichert sie im Dateiserver. Als Quelle
 * dient genau eine von Pfad oder Stream.
 */
public abstract class DatabaseFileBuilder {

	protected Path sourcePath;
	protected InputStream sourceStream;
	protected String name;
	protected Integer companyCode;
	protected String mediaType;
	protected Integer createBy;
	/**
	 * A size of -1 means unknown. Only from(byte[]) and setSize set a real size.
	 */
	protected long size = -1;
	protected Date fileCreationTime;
	protected Duration autoDeleteIn;
	protected Metadata metadata;
	protected boolean compression;

	public DatabaseFileBuilder from(Path path) {
		this.sourcePath = path;
		this.sourceStream = null;
		// The file name becomes the name only if none was set earlier. A root path has no file
		// name.
		if (this.name == null && path != null && path.getFileName() != null)
			this.name = path.getFileName().toString();
		return this;
	}

	public DatabaseFileBuilder from(File file) {
		return from(file.toPath());
	}

	public DatabaseFileBuilder from(InputStream in) {
		// This drops any path given earlier, so only the last source counts. The size from a
		// previous source is kept.
		this.sourceStream = in;
		this.sourcePath = null;
		return this;
	}

	/** Der Text wird in UTF-8 gespeichert */
	public DatabaseFileBuilder from(String content) {
		return from(content.getBytes(StandardCharsets.UTF_8));
	}

	public DatabaseFileBuilder from(byte[] content) {
		// The size must be set before delegating, because from(InputStream) does not touch it.
		this.size = content.length;
		return from(new ByteArrayInputStream(content));
	}

	/** Inhalt komprimiert speichern (für große Dateien) */
	public DatabaseFileBuilder enableCompression(boolean compression) {
		this.compression = compression;
		return this;
	}

	public DatabaseFileBuilder setName(String name) {
		this.name = name;
		return this;
	}

	public DatabaseFileBuilder setCompanyCode(int companyCode) {
		this.companyCode = companyCode;
		return this;
	}

	public DatabaseFileBuilder setMediaType(String mediaType) {
		this.mediaType = mediaType;
		return this;
	}

	/** @param employeeId Mitarbeiter, der die Datei erzeugt hat */
	public DatabaseFileBuilder setCreateBy(int employeeId) {
		this.createBy = employeeId;
		return this;
	}

	public DatabaseFileBuilder setSize(long size) {
		this.size = size;
		return this;
	}

	public DatabaseFileBuilder setFileCreationTime(Date fileCreationTime) {
		this.fileCreationTime = fileCreationTime;
		return this;
	}

	/** Die Datei wird nach Ablauf der Dauer automatisch gelöscht */
	public DatabaseFileBuilder autoDeleteIn(Duration duration) {
		this.autoDeleteIn = duration;
		return this;
	}

	public DatabaseFileBuilder autoDeleteIn(long amount, TimeUnit unit) {
		// Precision is milliseconds. For example, 2 DAYS gives 172,800,000 ms. TimeUnit.toMillis
		// saturates at Long.MAX_VALUE on overflow.
		return autoDeleteIn(Duration.ofMillis(unit.toMillis(amount)));
	}

	public DatabaseFileBuilder withMetadata(Metadata metadata) {
		this.metadata = metadata;
		return this;
	}

	/**
	 * Speichert die Datei
	 *
	 * @throws DatabaseFileException wenn keine Quelle angegeben ist oder das Speichern fehlschlägt
	 */
	public abstract DatabaseFile build() throws DatabaseFileException;
}
