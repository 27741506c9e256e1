package de.bravania.shared.db.file;

/**
 * Fehler beim Speichern oder Laden einer Datei des Datenbank-Dateiservers
 */
public class DatabaseFileException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * This is a checked exception that every DatabaseFileServer operation declares.
	 */
	public DatabaseFileException(String message) {
		super(message);
	}

	public DatabaseFileException(String message, Throwable cause) {
		super(message, cause);
	}

	public DatabaseFileException(Throwable cause) {
		super(cause);
	}
}
