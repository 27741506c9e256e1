package de.pridanex.core;

import de.pridanex.core.engine.EngineException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Startet den PridaNex-Server. Ein fehlgeschlagener Start beendet das Programm mit dem Exitcode, den
 * der Start gesetzt hat.
 */
public final class Main {

	private static final Logger LOG = LoggerFactory.getLogger(Main.class);

	private Main() {
	}

	public static void main(String[] args) {
		ServerContext context = ServerContext.getSingleInstance();
		try {
			context.start();
		} catch (EngineException | RuntimeException e) {
			LOG.error("Start des Servers fehlgeschlagen: " + e.getLocalizedMessage(), e);
			// Fehler der Umgebungsprüfung tragen ihren Exitcode selbst, danach gilt der des ServerContexts
			if (e instanceof EngineException engineException && engineException.getExitCode() != 0) {
				// System.exit does not return, so the shutdown below only runs when there is no
				// exit code of its own.
				System.exit(engineException.getExitCode());
			}
			// No restart is requested, and the error text is passed on as the reason.
			context._shutdown(false, -1, e.getLocalizedMessage(), true);
		}
	}
}
