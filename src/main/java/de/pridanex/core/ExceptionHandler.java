/*
 * Logs uncaught exceptions together with the thread name.
 */
package de.pridanex.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Protokolliert alle nicht gefangenen Exceptions der Threads des Servers.
 */
public final class ExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final Logger LOG = LoggerFactory.getLogger(ExceptionHandler.class);

	private ExceptionHandler() {
	}

	/**
	 * Sets the JVM-wide default handler, which runs only for threads without a handler of their
	 * own; the private constructor leaves this as the only way to create one.
	 */
	public static void install() {
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		LOG.error("Nicht behandelte Exception im Thread '" + t.getName() + "'", e);
	}
}
