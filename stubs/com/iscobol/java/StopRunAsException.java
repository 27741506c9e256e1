/*
 * Stand-in der isCOBOL-Laufzeit (nicht das Produkt des Herstellers): ein aufgerufenes Programm hat
 * mit STOP RUN geendet; der Rückgabewert des Programms liegt bei.
 */
package com.iscobol.java;

public class StopRunAsException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int returnCode;

	public StopRunAsException(int returnCode) {
		super("STOP RUN " + returnCode);
		this.returnCode = returnCode;
	}

	public int getReturnCode() {
		return returnCode;
	}
}
