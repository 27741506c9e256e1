/*
 * Ensures the spool directory exists and is writable when the engine is initialised, and sets the
 * state to FAILED before throwing if either check fails. The constructor keeps only the path.
 */
package de.pridanex.core.spool;

import de.pridanex.core.cron.CronEngine;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.StateException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Spooler-Engine: stellt das Spool-Verzeichnis bereit und prüft es beim Initialisieren.
 */
public class SpoolerEngineImpl extends AbstractServerEngine implements ServerSpoolerEngine {

	private final Path spoolDirectory;

	public SpoolerEngineImpl(CronEngine cronEngine, Path spoolDirectory) {
		this.spoolDirectory = spoolDirectory;
	}

	@Override
	public String getEngineName() {
		return "Spooler Engine";
	}

	@Override
	public void initEngine() throws EngineException, StateException {
		setEngineState(EngineState.INITIALIZING);
		try {
			// Missing parent directories are created too. A path that already exists as a
			// directory is accepted without error.
			Files.createDirectories(spoolDirectory);
		} catch (IOException e) {
			setEngineState(EngineState.FAILED);
			throw new EngineException("Das Spool-Verzeichnis " + spoolDirectory + " konnte nicht angelegt werden", e);
		}
		// Writability is checked after creation because an existing directory may still lack write
		// permission.
		if (!Files.isWritable(spoolDirectory)) {
			setEngineState(EngineState.FAILED);
			throw new EngineException("Das Spool-Verzeichnis " + spoolDirectory + " ist nicht beschreibbar");
		}
		setEngineState(EngineState.INITIALIZED);
	}
}
