/*
 * Stand-in der isCOBOL-Laufzeit (nicht das Produkt des Herstellers): Laufzeitfehler der
 * COBOL-Umgebung, z.B. ein nicht erreichbarer c-tree Server ("init ERROR") oder ein unbekanntes
 * Programm.
 */
package com.iscobol.rts;

public class IscobolRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IscobolRuntimeException(String message) {
		super(message);
	}
}
