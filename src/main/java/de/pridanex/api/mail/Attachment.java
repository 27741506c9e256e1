/*
 * Pairs a file with the name shown for it in a mail; when no name is given, the file's own name is
 * used.
 */
package de.pridanex.api.mail;

import java.io.File;
import java.nio.file.Path;

/**
 * Dateianhang einer Mail. Der Name ist der im Mail-Client sichtbare Dateiname.
 */
public class Attachment {

	private final File file;
	private final String name;

	public Attachment(File file) {
		this(file, file.getName());
	}

	public Attachment(File file, String name) {
		this.file = file;
		this.name = name;
	}

	public static Attachment fromFile(File file, String name) {
		return new Attachment(file, name);
	}

	/**
	 * Each result keeps the argument order and the file's own name; an empty argument list yields
	 * an empty array.
	 */
	public static Attachment[] fromFiles(File... files) {
		Attachment[] attachments = new Attachment[files.length];
		for (int i = 0; i < files.length; i++) {
			attachments[i] = new Attachment(files[i]);
		}
		return attachments;
	}

	/**
	 * Each path is turned into a file first and then named like in fromFiles.
	 */
	public static Attachment[] fromPaths(Path... paths) {
		Attachment[] attachments = new Attachment[paths.length];
		for (int i = 0; i < paths.length; i++) {
			attachments[i] = new Attachment(paths[i].toFile());
		}
		return attachments;
	}

	public File getFile() {
		return file;
	}

	public String getName() {
		return name;
	}
}
