package de.lanvotix.j2c.easylinkage;

import com.iscobol.java.IsCobol;
import com.iscobol.java.StopRunAsException;
import com.iscobol.types.CobolVar;

/**
 * Aufruf eines COBOL-Programms mit seiner LINKAGE SECTION. Die Felder der Unterklassen sind die
 * Parameter in Aufrufreihenfolge; nach run() enthalten sie die Werte des Programms.
 */
public abstract class CobolLink {

	private final String program;
	/**
	 * Passed by position, so the order here must match the program's LINKAGE SECTION. Subclasses
	 * hold the same objects as fields and read the results through them.
	 */
	private final CobolVar[] parameters;

	protected CobolLink(String program, CobolVar... parameters) {
		this.program = program;
		this.parameters = parameters;
	}

	protected static CobolVar picX(int length) {
		return new CobolVar(length, false);
	}

	protected static CobolVar pic9(int digits) {
		return new CobolVar(digits, true);
	}

	/**
	 * Führt das Programm aus
	 *
	 * @return RETURN-CODE des Programms
	 */
	public int run() throws StopRunAsException {
		// Each call reuses the same variables, so a second run starts from the values the previous
		// call left behind.
		return IsCobol.call(program, parameters);
	}
}
