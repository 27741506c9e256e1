/*
 * Runs each ACU COBOL program as its own process of the configured executable, with the DMS
 * directory as working directory. LINKAGE values pass through a temporary link file: callProgram
 * writes one escaped line per parameter and starts the process with the server COBOL config, or
 * the DMS config if that is absent. It waits up to the timeout, then reads the changed values back
 * by position and returns the exit code as text. genericRequest builds on callProgram by sending
 * the request JSON in one large string parameter and parsing the response the program writes into
 * it. Since every call is a fresh process, nothing stays loaded between calls.
 */
package de.pridanex.core.dms.cobol.acucobol;

import de.pridanex.core.dms.cobol.CobolParameter;
import de.pridanex.core.dms.cobol.CobolRuntime;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.dms.cobol.CobolRuntimeTimoutException;
import de.pridanex.core.dms.cobol.CobolString;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;
import de.lanvotix.globals.CobolProgramDefinition;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Die ACU-Laufzeit auf diesem Rechner: jeder Programmaufruf startet wrun32.exe im DMS-Verzeichnis
 * mit der Konfiguration des Servers. Die Parameter (LINKAGE) gehen über eine Übergabedatei
 * (<code>-l datei</code>), eine Zeile je Parameter ("X&lt;Länge&gt;:Wert" oder "9:Wert", Zeilenumbrüche
 * als \n); das Programm schreibt seine Werte dorthin zurück. Der Exit-Code ist der Rückgabewert.
 */
public class LocalACUCobolRuntime implements CobolRuntime {

	private static final Logger LOG = LoggerFactory.getLogger(LocalACUCobolRuntime.class);
	private static final Charset CHARSET = Charset.forName("cp1252");

	/**
	 * Working directory of every process; its tmp subfolder holds the link files and the output
	 * log.
	 */
	private final Path dmsBasePath;
	private final Path executable;
	/**
	 * Longest wait for one program call before the process is forcibly ended.
	 */
	private final long timeoutMinutes;

	public LocalACUCobolRuntime(Path dmsBasePath, Path executable, long timeoutMinutes) {
		this.dmsBasePath = dmsBasePath;
		this.executable = executable;
		this.timeoutMinutes = timeoutMinutes;
	}

	public Path getQPRCFGPath() {
		return dmsBasePath.resolve(ACUDMSEngine.DMS_QPR_CONFIG);
	}

	public Path getSP2CFGPath() {
		return dmsBasePath.resolve(ACUDMSEngine.DMS_SP2_CONFIG);
	}

	@Override
	public boolean isRunning() {
		// Only checks that the executable can be run; there is no long-lived process to ask.
		return Files.isExecutable(executable);
	}

	@Override
	public void unloadCVM() {
		// Jeder Aufruf läuft in einem eigenen Prozess; es bleibt nichts geladen
		LOG.debug("ACU-Laufzeit: keine geladenen Programme");
	}

	/**
	 * Keeps each value on one line of the link file. A line break becomes backslash plus n, and a
	 * backslash becomes two backslashes; backslashes are doubled first so the ones added for line
	 * breaks are not doubled again.
	 */
	private static String escape(String s) {
		return s.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * Reverses escape: backslash-n and backslash-r become line breaks, and any other escaped
	 * character stands for itself, so a doubled backslash gives one. A lone trailing backslash is
	 * kept as is.
	 */
	private static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				sb.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n);
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@Override
	public String callProgram(String program, Object... params) throws CobolRuntimeException {
		Path linkFile = null;
		try {
			// createTempFile gives each call its own link file in the DMS tmp folder.
			linkFile = Files.createTempFile(dmsBasePath.resolve("tmp"), "srv-link-", ".dat");
			List<String> lines = new ArrayList<>();
			for (Object p : params) {
				if (p instanceof CobolString s) {
					// The declared length goes into the line, so a CobolString of length 40 gives
					// a line starting with X40:.
					lines.add("X" + s.getLength() + ":" + escape(s.toString()));
				} else if (p instanceof Number n) {
					// Any Number is sent as its long value, so a fractional part is not passed.
					lines.add("9:" + n.longValue());
				} else if (p instanceof String s) {
					// A plain String uses its own length as field size, at least 1, so an empty
					// string is sent as X1:.
					lines.add("X" + Math.max(1, s.length()) + ":" + escape(s));
				} else {
					// Null and unsupported types fail before any process starts; the finally block
					// still deletes the link file.
					throw new CobolRuntimeException("Nicht unterst\u00fctzter COBOL-Parameter: " + (p == null ? "null" : p.getClass().getName()));
				}
			}
			Files.write(linkFile, lines, CHARSET);

			Path config = dmsBasePath.resolve(ACUDMSEngine.PRIDANEX_COBOL_CONFIG);
			if (!Files.exists(config)) {
				config = dmsBasePath.resolve(ACUDMSEngine.DMS_COBOL_CONFIG);
			}
			ProcessBuilder pb = new ProcessBuilder(executable.toString(), "-c", config.toString(), "-l", linkFile.toString(), program);
			pb.directory(dmsBasePath.toFile());
			pb.environment().put("QPRCFG", getQPRCFGPath().toString());
			pb.environment().put("SP2CFG", getSP2CFGPath().toString());
			pb.redirectErrorStream(true);
			// Output and errors of every call go to one log file in tmp, which each redirect
			// truncates, so it holds the latest call.
			pb.redirectOutput(dmsBasePath.resolve("tmp").resolve("srv-wrun.log").toFile());
			Process process = pb.start();
			// On timeout the process is killed and no values are read back.
			if (!process.waitFor(timeoutMinutes, TimeUnit.MINUTES)) {
				process.destroyForcibly();
				throw new CobolRuntimeTimoutException("Das Programm " + program + " wurde nach " + timeoutMinutes + " Minuten abgebrochen");
			}
			// The exit code is returned even when non-zero; judging it is left to the caller.
			int result = process.exitValue();

			List<String> values = Files.readAllLines(linkFile, CHARSET);
			// Values match parameters by position; if the program leaves fewer lines, the
			// remaining parameters keep their input values.
			for (int i = 0; i < params.length && i < values.size(); i++) {
				// Everything after the first ':' is the value, so the X40: or 9: prefix is
				// dropped. A line without ':' is taken whole, since indexOf gives -1 and substring
				// starts at 0.
				String value = unescape(values.get(i).substring(values.get(i).indexOf(':') + 1));
				Object p = params[i];
				if (p instanceof CobolString s) {
					// CobolString parameters are updated in place, while the boxed numbers below
					// are replaced in the params array.
					s.setValue(value);
				} else if (p instanceof Integer) {
					// Numbers are trimmed before parsing; non-numeric text raises
					// NumberFormatException, which the catch below reports as
					// CobolRuntimeException.
					params[i] = Integer.parseInt(value.trim());
				} else if (p instanceof Long) {
					params[i] = Long.parseLong(value.trim());
				} else if (p instanceof Short) {
					params[i] = Short.parseShort(value.trim());
				} else {
					// Plain strings and any other Number type are replaced by the text with
					// trailing blanks removed.
					params[i] = value.stripTrailing();
				}
			}
			return String.valueOf(result);
		} catch (IOException | NumberFormatException e) {
			throw new CobolRuntimeException("Fehler beim Aufruf von " + program + " \u00fcber die ACU-Laufzeit: " + e.getLocalizedMessage(), e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers further up still see the interruption.
			Thread.currentThread().interrupt();
			throw new CobolRuntimeException("Der Aufruf von " + program + " wurde unterbrochen", e);
		} finally {
			if (linkFile != null) {
				// Deleted on every exit once it has been created.
				linkFile.toFile().delete();
			}
		}
	}

	@Override
	public String callProgram(String program, CobolParameter params) throws CobolRuntimeException {
		return callProgram(program, params.getValues());
	}

	@Override
	public GenericResponse genericRequest(GenericRequest request) throws CobolRuntimeException, GenericException {
		// The same parameter carries the request JSON in and the response JSON back out, up to
		// 1,000,000 characters.
		CobolString json = new CobolString(1_000_000, request.toJSON().toString());
		String result = callProgram(CobolProgramDefinition.GenericRequest_2, json);
		// Any status other than 0 is an error, and its number becomes the exception code.
		if (!"0".equals(result)) {
			throw new CobolRuntimeException(Integer.parseInt(result),
					"Die generische Anfrage " + request.getService() + "::" + request.getMethod() + " endete mit Status " + result);
		}
		return GenericResponse.parseFrom(json.getValue());
	}
}
