package de.pridanex.core.service.manufacturer.psa;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Übergibt Dateien an den Sendeordner der PSABox Soft einer Firma und Marke.
 */
public interface PSABoxSoftFileSender {

	/**
	 * Kopiert die Datei unter dem angegebenen Namen in den Sendeordner.
	 */
	void sendFile(String name, Path path) throws IOException;
}
