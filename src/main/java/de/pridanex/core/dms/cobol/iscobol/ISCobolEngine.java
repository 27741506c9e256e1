/*
 * Calls isCOBOL programs in the same JVM. Java parameters are copied into CobolVar objects before
 * the call, and the values the program changed are copied back afterwards. A volatile running
 * flag, set by initEngine or startEngine, gates callProgram and genericRequest. Those two methods
 * and unloadCVM are synchronized, so only one of them reaches the runtime at a time. A STOP RUN
 * inside a program is caught and its return code becomes the result. genericRequest uses a
 * generated linkage class instead of callProgram and fails on any status other than 0.
 */
package de.pridanex.core.dms.cobol.iscobol;

import com.iscobol.java.IsCobol;
import com.iscobol.java.StopRunAsException;
import com.iscobol.rts.IscobolRuntimeException;
import com.iscobol.types.CobolVar;

import de.pridanex.core.ServerContext;
import de.pridanex.core.dms.cobol.CobolParameter;
import de.pridanex.core.dms.cobol.CobolRuntime;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.dms.cobol.CobolString;
import de.pridanex.core.engine.EngineException;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;
import de.lanvotix.j2c.easylinkage.CobolLink_GENERICREQUEST;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Die COBOL-Schnittstelle zur isCOBOL-Laufzeit. Programme werden über ihren Klassennamen
 * aufgerufen: Dateiname ohne Verzeichnis und Endung, in Großbuchstaben ("login.cob" → LOGIN).
 * Die Laufzeit ist nicht threadsicher, daher laufen alle Aufrufe nacheinander.
 */
public class ISCobolEngine implements CobolRuntime {

	private static final Logger LOG = LoggerFactory.getLogger(ISCobolEngine.class);

	/**
	 * Volatile so that isRunning, which is not synchronized, sees a value set on another thread.
	 */
	private volatile boolean running = false;

	public ISCobolEngine(ServerContext serverContext) {
	}

	/**
	 * Reading the runtime version is the first call into isCOBOL. If it fails, the runtime cannot
	 * be used and the error becomes an EngineException.
	 */
	public void initEngine() throws EngineException {
		try {
			LOG.info("ISCobol Version: " + IsCobol.getEnvironment("runtime.version"));
		} catch (IscobolRuntimeException e) {
			throw new EngineException("Die ISCobol-Laufzeit konnte nicht initialisiert werden", e);
		}
		// Programme sind ab der Initialisierung aufrufbar: ISCobolDMSEngine prüft die SP2-Konfiguration vor dem Start
		running = true;
	}

	public void startEngine() {
		// Sets the same flag again; after a successful initEngine it changes nothing.
		running = true;
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public synchronized void unloadCVM() {
		// Synchronized so that cancelling does not overlap a running call.
		IsCobol.cancelAll();
	}

	/**
	 * For example, progs/login.cob gives LOGIN. A name whose only dot is its first character, such
	 * as .cob, keeps that dot and becomes .COB, because only a dot after position 0 counts.
	 */
	static String programName(String program) {
		String name = new File(program).getName();
		int dot = name.lastIndexOf('.');
		return (dot > 0 ? name.substring(0, dot) : name).toUpperCase();
	}

	@Override
	public synchronized String callProgram(String program, Object... params) throws CobolRuntimeException {
		if (!running) {
			throw new CobolRuntimeException("Die CobolEngine l\u00e4uft nicht");
		}
		CobolVar[] vars = new CobolVar[params.length];
		for (int i = 0; i < params.length; i++) {
			Object p = params[i];
			// Strings get an alphanumeric variable of the CobolString length. Integer, Long and
			// Short all share one 18-digit numeric variable.
			if (p instanceof CobolString s) {
				vars[i] = new CobolVar(s.getLength(), false);
				vars[i].set(s.toString());
			} else if (p instanceof Integer || p instanceof Long || p instanceof Short) {
				vars[i] = new CobolVar(18, true);
				vars[i].set(((Number) p).longValue());
			} else if (p instanceof String s) {
				vars[i] = new CobolVar(Math.max(1, s.length()), false);
				vars[i].set(s);
			} else {
				throw new CobolRuntimeException("Nicht unterst\u00fctzter COBOL-Parameter: " + (p == null ? "null" : p.getClass().getName()));
			}
		}
		int result;
		try {
			// The program is found by its class name, not by its path.
			result = IsCobol.call(programName(program), vars);
		} catch (StopRunAsException e) {
			// STOP RUN ends the program by throwing an exception; its return code counts as the
			// regular result.
			result = e.getReturnCode();
		} catch (IscobolRuntimeException e) {
			throw new CobolRuntimeException("Fehler beim Aufruf von " + program + ": " + e.getLocalizedMessage(), e);
		}
		// Die vom Programm geänderten Werte zurückgeben
		for (int i = 0; i < params.length; i++) {
			Object p = params[i];
			if (p instanceof CobolString s) {
				s.setValue(vars[i].basicToString());
			} else if (p instanceof Integer) {
				params[i] = vars[i].toInt();
			} else if (p instanceof Long) {
				params[i] = vars[i].toLong();
			} else if (p instanceof Short) {
				params[i] = (short) vars[i].toInt();
			} else {
				params[i] = vars[i].toString();
			}
		}
		return String.valueOf(result);
	}

	@Override
	public String callProgram(String program, CobolParameter params) throws CobolRuntimeException {
		return callProgram(program, params.getValues());
	}

	@Override
	public synchronized GenericResponse genericRequest(GenericRequest request) throws CobolRuntimeException, GenericException {
		if (!running) {
			throw new CobolRuntimeException("Die CobolEngine l\u00e4uft nicht");
		}
		CobolLink_GENERICREQUEST link = new CobolLink_GENERICREQUEST();
		// The program overwrites this linkage field with its response, which is parsed below.
		link.jsonString.set(request.toJSON().toString());
		int result;
		try {
			result = link.run();
		} catch (StopRunAsException e) {
			result = e.getReturnCode();
		} catch (IscobolRuntimeException e) {
			throw new CobolRuntimeException("Fehler bei der generischen Anfrage " + request.getService() + "::" + request.getMethod(), e);
		}
		if (result != 0) {
			throw new CobolRuntimeException(result, "Die generische Anfrage " + request.getService() + "::" + request.getMethod() + " endete mit Status " + result);
		}
		return GenericResponse.parseFrom(link.jsonString.toString());
	}
}
