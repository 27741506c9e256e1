package de.pridanex.core.dms.cobol;

/**
 * Das COBOL-Programm wurde nicht innerhalb der erlaubten Zeit beendet
 */
public class CobolRuntimeTimoutException extends CobolRuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * The status is -1. Callers that catch CobolRuntimeException also catch timeouts.
	 */
	public CobolRuntimeTimoutException(String message) {
		super(message);
	}
}
