/*
 * Thrown by an IAXDReceiver from receiveFile. IAXDTransferer logs it and, when archiving, moves
 * the file to "error".
 */
package de.pridanex.core.service.manufacturer.seat.iaxd;

/**
 * Ein Empfänger konnte eine IA-XD-Datei nicht verarbeiten
 */
public class IAXDReceiverException extends Exception {

	private static final long serialVersionUID = 1L;

	public IAXDReceiverException(String message) {
		super(message);
	}

	public IAXDReceiverException(String message, Throwable cause) {
		super(message, cause);
	}
}
