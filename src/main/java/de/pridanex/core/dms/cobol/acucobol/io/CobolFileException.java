package de.pridanex.core.dms.cobol.acucobol.io;

import de.pridanex.core.dms.cobol.CobolRuntimeException;

/**
 * Eine COBOL-Datei konnte nicht geöffnet oder gelesen werden; der Statuscode ist der Dateistatus
 */
public class CobolFileException extends CobolRuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The file status is passed on as the runtime exception's code, so callers can branch on
	 * values such as 35 or 10.
	 */
	public CobolFileException(int fileStatus, String message) {
		super(fileStatus, message);
	}
}
