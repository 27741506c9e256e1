/*
 * Runs pending scripts from the repository's scripts directory one after another, each in a child
 * process whose output is captured in a log, then moves each script into the done subdirectory so
 * later calls skip it. The run method is synchronized, so concurrent calls run one at a time.
 */
package de.pridanex.core.script;

import de.pridanex.core.ServerContext;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Führt auf Anforderung einmalig auszuführende Skripte aus dem Verzeichnis 'scripts' des Repositories aus (unter
 * Windows *.bat/*.cmd, sonst *.sh), in Namensreihenfolge. Jedes Skript wandert danach mit seiner
 * Ausgabe (.log) nach 'scripts/done'.
 */
public class ScriptEngine extends AbstractServerEngine {

	private static final Logger LOG = LoggerFactory.getLogger(ScriptEngine.class);

	private static final long TIMEOUT_MINUTES = 30;

	private final ServerContext serverContext;

	public ScriptEngine(ServerContext serverContext) {
		this.serverContext = serverContext;
	}

	@Override
	public String getEngineName() {
		return "Script Engine";
	}

	public synchronized void checkAndRunScripts() {
		File scriptDir = new File(serverContext.getRepositoryDir(), "scripts");
		boolean windows = Utils.isWindowsOS();
		// listFiles returns null if the directory is missing or unreadable, which is handled
		// below. On Windows the .bat or .cmd match ignores case, while .sh must be lowercase.
		File[] scripts = scriptDir.listFiles(f -> f.isFile() && (windows ? f.getName().matches("(?i).*\\.(bat|cmd)") : f.getName().endsWith(".sh")));
		if (scripts == null || scripts.length == 0) {
			return;
		}
		// Sorts by path string, so 10_a.sh runs before 2_b.sh.
		Arrays.sort(scripts);
		File doneDir = new File(scriptDir, "done");
		doneDir.mkdirs();
		for (File script : scripts) {
			File log = new File(doneDir, script.getName() + ".log");
			LOG.info("Führe Skript " + script.getName() + " aus");
			ProcessBuilder pb = windows ? new ProcessBuilder("cmd", "/C", script.getAbsolutePath()) : new ProcessBuilder("sh", script.getAbsolutePath());
			// The working directory is the base dir, not the scripts directory; stdout and stderr
			// go into one log file, which is overwritten if a script of the same name runs again.
			pb.directory(serverContext.getBaseDir()).redirectErrorStream(true).redirectOutput(log);
			try {
				Process process = pb.start();
				// A timed-out process is killed, but the script is still moved to done and is not
				// retried.
				if (!process.waitFor(TIMEOUT_MINUTES, TimeUnit.MINUTES)) {
					process.destroyForcibly();
					LOG.error("Skript " + script.getName() + " wurde nach " + TIMEOUT_MINUTES + " Minuten abgebrochen");
				} else {
					LOG.info("Skript " + script.getName() + " beendet mit Exitcode " + process.exitValue());
				}
				Files.move(script.toPath(), new File(doneDir, script.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				// An IOException from the start or from the move leaves the script in place, so it
				// runs again on the next call.
				LOG.error("Skript " + script.getName() + " konnte nicht ausgeführt werden", e);
			} catch (InterruptedException e) {
				// Restores the interrupt flag and skips the remaining scripts; the current script
				// is not moved.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
