/*
 * Stand-in der isCOBOL-Laufzeit (nicht das Produkt des Herstellers): Einstieg für Aufrufe der
 * COBOL-Programme des DMS. Die Programme sind die Stand-in-Programme aus standin.dms, die über den
 * Stand-in-Dateien rechnen.
 */
package com.iscobol.java;

import com.iscobol.rts.IscobolRuntimeException;
import com.iscobol.types.CobolVar;

import standin.dms.Programs;

public final class IsCobol {

	private IsCobol() {
	}

	/**
	 * Umgebungswert der Laufzeit ("runtime.version" oder eine iscobol.* Einstellung)
	 */
	public static String getEnvironment(String name) {
		if ("runtime.version".equals(name)) {
			return "stand-in 1.0";
		}
		return System.getProperty("iscobol." + name);
	}

	/**
	 * Ruft das Programm auf und liefert seinen Rückgabewert (RETURN-CODE)
	 */
	public static int call(String program, CobolVar[] params) throws StopRunAsException {
		Programs.Program p = Programs.get(program);
		if (p == null) {
			throw new IscobolRuntimeException("Programm nicht gefunden: " + program);
		}
		return p.run(params);
	}

	/**
	 * Entlädt alle Programme und schließt deren Dateien
	 */
	public static void cancelAll() {
		com.iscobol.io.IndexedFile.closeAll();
	}
}
