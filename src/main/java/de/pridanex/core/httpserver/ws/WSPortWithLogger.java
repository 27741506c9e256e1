package de.pridanex.core.httpserver.ws;

import org.apache.cxf.ext.logging.event.LogEvent;

/**
 * Ein Webservice-Port, dessen protokollierte Nachrichten im aktuellen Thread an die gesetzten
 * Empfänger gehen, bis er geschlossen wird.
 */
public interface WSPortWithLogger<T> extends AutoCloseable {

	T getPort();

	void withOutReceiver(LogEventReceiver receiver);

	void withInReceiver(LogEventReceiver receiver);

	/**
	 * Declared without a throws clause, so try-with-resources needs no catch.
	 */
	@Override
	void close();

	@FunctionalInterface
	interface LogEventReceiver {
		void logEvent(LogEvent event);
	}
}
