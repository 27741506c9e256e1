/*
 * Holds one logged SOAP message text, the chain it appeared on and an optional exception, all
 * fixed when the event is constructed.
 */
package de.pridanex.core.httpserver;

/**
 * Eine protokollierte SOAP-Nachricht mit der Kette, in der sie auftrat.
 */
public class WSLogEvent {

	public enum Chain {
		IN, OUT, IN_FAULT, OUT_FAULT
	}

	private final Chain chain;
	private final String log;
	private final Exception exception;

	public WSLogEvent(Chain chain, String log, Exception exception) {
		this.chain = chain;
		this.log = log;
		this.exception = exception;
	}

	public Chain getChain() {
		return chain;
	}

	public String getLog() {
		return log;
	}

	/**
	 * True exactly when an exception was passed to the constructor.
	 */
	public boolean isException() {
		return exception != null;
	}

	public Exception getException() {
		return exception;
	}
}
