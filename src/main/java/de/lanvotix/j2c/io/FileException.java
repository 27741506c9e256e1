package de.lanvotix.j2c.io;

/**
 * Fehlerhafter Dateistatus einer COBOL-Dateioperation. Der primäre Code ist der Dateistatus
 * (z.B. 10 = Dateiende, 23 = Satz nicht gefunden, 35 = Datei existiert nicht).
 */
public class FileException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int primaryCode;

	/**
	 * When thrown by CobolFile, primaryCode is the status check received, so it is never 0.
	 */
	public FileException(int primaryCode, String message) {
		super(message);
		this.primaryCode = primaryCode;
	}

	public int getPrimaryCode() {
		return primaryCode;
	}
}
