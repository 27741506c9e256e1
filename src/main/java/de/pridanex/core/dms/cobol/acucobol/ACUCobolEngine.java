/*
 * Wraps a local ACU runtime found in the configured DMS path behind the CobolRuntime interface.
 * The constructor only locates the executable; initEngine or startEngine must set the running flag
 * before any program call, otherwise ensureRuntime rejects it. The three call methods are
 * synchronized on this engine, so callers from several threads run strictly one after another.
 */
package de.pridanex.core.dms.cobol.acucobol;

import de.pridanex.core.ServerContext;
import de.pridanex.core.dms.cobol.CobolParameter;
import de.pridanex.core.dms.cobol.CobolRuntime;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.engine.EngineException;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;

import java.io.File;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Die COBOL-Schnittstelle der ACU-Umgebung. Sie nutzt die Laufzeit (wrun32.exe) im DMS-Pfad.
 * Die Aufrufe laufen nacheinander.
 */
public class ACUCobolEngine implements CobolRuntime {

	private static final Logger LOG = LoggerFactory.getLogger(ACUCobolEngine.class);

	/** Name der Laufzeit im DMS-Pfad */
	public static final String RUNTIME_EXECUTABLE = "wrun32.exe";
	/** Höchstdauer eines Programmaufrufs (ein DMS-Update darf Stunden dauern) */
	private static final long TIMEOUT_MINUTES = 12 * 60;

	private CobolRuntime runtime;
	private volatile boolean running = false;

	public ACUCobolEngine(ServerContext serverContext) {
		String basePath = serverContext.getServerConfig().getString("dms.path");
		// File.listFiles yields null when the path is not a readable directory, so a missing or
		// empty dms.path leaves runtime null; the name match ignores case, and the first match
		// wins.
		File[] candidates = basePath == null || basePath.isEmpty() ? null
				: new File(basePath).listFiles((dir, name) -> name.equalsIgnoreCase(RUNTIME_EXECUTABLE));
		if (candidates != null && candidates.length > 0) {
			Path base = new File(basePath).toPath().toAbsolutePath();
			runtime = new LocalACUCobolRuntime(base, candidates[0].toPath().toAbsolutePath(), TIMEOUT_MINUTES);
		}
	}

	public void initEngine() throws EngineException {
		// Fails before setting running, so a missing executable keeps every call rejected.
		if (runtime == null || !runtime.isRunning()) {
			throw new EngineException("Die ACU-Laufzeit " + RUNTIME_EXECUTABLE + " wurde im DMS-Pfad nicht gefunden");
		}
		LOG.debug("ACU-Laufzeit ist bereit");
		// Programme sind ab der Initialisierung aufrufbar: ACUDMSEngine prüft die SP2-Konfiguration vor dem Start
		running = true;
	}

	public void startEngine() {
		// Unlike initEngine this skips the runtime check; ensureRuntime still refuses calls while
		// runtime is null.
		running = true;
	}

	/**
	 * Die verwendete Laufzeit (null, wenn der DMS-Pfad keine Laufzeit enthält)
	 */
	public CobolRuntime getRuntime() {
		return runtime;
	}

	private CobolRuntime ensureRuntime() throws CobolRuntimeException {
		if (!running || runtime == null) {
			throw new CobolRuntimeException("Die CobolEngine l\u00e4uft nicht");
		}
		return runtime;
	}

	@Override
	public boolean isRunning() {
		return running && runtime != null && runtime.isRunning();
	}

	@Override
	public void unloadCVM() {
		// Runs regardless of the running flag, only needing a runtime.
		if (runtime != null) {
			runtime.unloadCVM();
		}
	}

	@Override
	public synchronized String callProgram(String program, Object... params) throws CobolRuntimeException {
		return ensureRuntime().callProgram(program, params);
	}

	@Override
	public synchronized String callProgram(String program, CobolParameter params) throws CobolRuntimeException {
		return ensureRuntime().callProgram(program, params);
	}

	@Override
	public synchronized GenericResponse genericRequest(GenericRequest request) throws CobolRuntimeException, GenericException {
		return ensureRuntime().genericRequest(request);
	}
}
