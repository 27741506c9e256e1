package de.pridanex.core.httpserver.ws;

import org.apache.cxf.ext.logging.LoggingFeature;

/**
 * Stellt einen Port für den CXF dar, der die Logausgaben für eingehende
 *  und ausgehende Daten an threadbezogen gesetzte {@link WSPortWithLogger.LogEventReceiver} zustellen kann.
 * 
 * Über {@link #start()} wird die {@link WSPortWithLogger} Instanz geholt, mit der die Receiver für den aktuellen Thread
 * gesetzt und mit {@link WSPortWithLogger#close()} (bzw. try-with-Ressource) nach dem Request wieder entfernt werden.
 * Ansonsten bleiben die EventReceiver bestehen.
 */
public final class PortWithLogger<T> {

	private T port;
	
	/**
	 * One receiver per thread, so concurrent requests on the shared port each see only their own
	 * log events.
	 */
	private ThreadLocal<WSPortWithLogger.LogEventReceiver> outReceiver = new ThreadLocal<>();

	private ThreadLocal<WSPortWithLogger.LogEventReceiver> inReceiver = new ThreadLocal<>();

	// Gemeinsame Implementierung, die von start() zurückgegeben wird
	WSPortWithLogger<T> impl;
	
	public PortWithLogger(T port, LoggingFeature loggingFeature) {
		this.port = port;
		
		// Events on threads with no receiver set are dropped.
		loggingFeature.setOutSender(e -> {
			WSPortWithLogger.LogEventReceiver receiver = outReceiver.get();
			if (receiver != null) {
				receiver.logEvent(e);
			}
		});
		loggingFeature.setInSender(e -> {
			WSPortWithLogger.LogEventReceiver receiver = inReceiver.get();
			if (receiver != null) {
				receiver.logEvent(e);
			}
		});
		
		// A single shared instance; per-thread state lives only in the ThreadLocals, so it can be
		// handed out again and again.
		impl = new PortLoggerImpl();
	}

	public T getPort() {
		return port;
	}
	
	/**
	 * Clears first so receivers left over by an earlier request on a pooled thread do not get this
	 * request's events.
	 */
	public WSPortWithLogger<T> start() {
		clear();
	
		return impl;
	}
	
	// Jeweils nach jedem Request oder vor / danach clearen
	private void clear() {
		outReceiver.remove();
		inReceiver.remove();
	}
	
	class PortLoggerImpl implements WSPortWithLogger<T> {
		
		public T getPort() {
			return port;
		}
		
		public void withOutReceiver(WSPortWithLogger.LogEventReceiver receiver) {
			outReceiver.set(receiver);
		}

		@Override
		public void withInReceiver(WSPortWithLogger.LogEventReceiver receiver) {
			inReceiver.set(receiver);
		}
		
		/**
		 * Clears only the calling thread's receivers; call it on the thread that set them.
		 */
		public void close() {
			clear();
		}
		
	}
	
	
	
}
