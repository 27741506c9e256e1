package de.pridanex.core.service.manufacturer.psa;

import de.lanvotix.globals.Brand;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Empfänger von Dateien aus dem Empfangsordner der PSABox Soft. Der {@link FileReceiverJob} ruft je
 * Firma, Marke und Dateipräfix einmal {@link #startReceivingFiles}, dann für jede passende Datei
 * {@link #receiveFile} und am Ende des Laufs einmal {@link #endReceivingFiles} auf.
 */
public interface PSABoxSoftFileReceiver {

	/**
	 * Called once per run for this company, brand and file type, before any receiveFile for the
	 * same combination.
	 */
	void startReceivingFiles(int company, Brand brand, String fileType) throws IOException;

	/**
	 * Verarbeitet die Datei; der Empfänger entscheidet selbst, ob er sie danach löscht.
	 */
	void receiveFile(int company, Brand brand, String fileType, Path file) throws IOException;

	/**
	 * Declares no IOException, so clean-up here has to handle its own errors.
	 */
	void endReceivingFiles(int company, Brand brand, String fileType);
}
