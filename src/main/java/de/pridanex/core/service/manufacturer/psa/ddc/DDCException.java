/*
 * Checked exception that wraps the I/O failure raised when the DDC work folder cannot be created.
 */
package de.pridanex.core.service.manufacturer.psa.ddc;

/**
 * Fehler der DDC-Schnittstelle
 */
public class DDCException extends Exception {

	private static final long serialVersionUID = 1L;

	public DDCException(String message, Throwable cause) {
		super(message, cause);
	}
}
