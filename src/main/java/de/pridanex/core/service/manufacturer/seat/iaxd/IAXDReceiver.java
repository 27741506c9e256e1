package de.pridanex.core.service.manufacturer.seat.iaxd;

import java.io.File;

/**
 * Empfänger von Dateien aus dem IA-XD-Datenaustausch
 */
public interface IAXDReceiver {

	/**
	 * @return <code>true</code>, wenn der Empfänger die Datei mit diesem Übertragungsnamen verarbeitet
	 */
	boolean accept(String filename);

	/**
	 * Called only after accept returned true. An exception moves the file to "in/error" during a
	 * normal receive.
	 */
	void receiveFile(String filename, File file) throws IAXDReceiverException;
}
