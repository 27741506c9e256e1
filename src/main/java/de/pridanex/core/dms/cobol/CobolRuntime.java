package de.pridanex.core.dms.cobol;

import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;

/**
 * Schnittstelle zur COBOL-Laufzeitumgebung des DMS (isCOBOL oder ACU)
 */
public interface CobolRuntime {

	/**
	 * Läuft die Laufzeitumgebung?
	 */
	boolean isRunning();

	/**
	 * Entlädt alle geladenen Programme und gibt deren Dateien frei
	 */
	void unloadCVM();

	/**
	 * Ruft ein COBOL-Programm auf. Erlaubte Parameter sind String, Integer, Long und CobolString;
	 * die vom Programm geänderten Werte stehen danach im Array.
	 *
	 * @return Rückgabewert des Programms
	 */
	String callProgram(String program, Object... params) throws CobolRuntimeException;

	/**
	 * Ruft ein COBOL-Programm mit benannten Parametern auf
	 *
	 * @return Rückgabewert des Programms
	 */
	String callProgram(String program, CobolParameter params) throws CobolRuntimeException;

	/**
	 * Stellt eine generische Anfrage an das DMS
	 */
	GenericResponse genericRequest(GenericRequest request) throws CobolRuntimeException, GenericException;
}
