package de.pridanex.core.statics;

import java.lang.management.ManagementFactory;

/**
 * Erkennung der Laufzeitumgebung. Entwicklungs- und Testumgebung werden über die System-Properties
 * {@code pridanex.development} / {@code pridanex.test} bzw. die Umgebungsvariablen
 * {@code PRIDANEX_DEVELOPMENT} / {@code PRIDANEX_TEST} eingeschaltet.
 */
public final class Environment {

	public static final boolean IS_DEVELOPMENT_ENVIRONMENT = flag("pridanex.development", "PRIDANEX_DEVELOPMENT");

	public static final boolean IS_TEST_ENVIRONMENT = flag("pridanex.test", "PRIDANEX_TEST");

	/** Die JVM läuft mit angehängtem Debugger (JDWP) */
	public static final boolean IS_DEBUG_MODE = ManagementFactory.getRuntimeMXBean().getInputArguments().toString().contains("jdwp");

	private Environment() {
	}

	private static boolean flag(String property, String env) {
		// A system property overrides the environment variable. Only "true", in any case, enables
		// the flag. Read once when the class loads.
		String value = System.getProperty(property, System.getenv(env));
		return Boolean.parseBoolean(value);
	}
}
