package de.pridanex.core.service.manufacturer.ford.dcdshub;

import de.lanvotix.globals.Interface;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Eine über den DCDSHub ausgetauschte Dateiart, identifiziert durch ihren BCM-Code.
 */
public interface DCDSHubFile {

	/**
	 * For the enums shown this is the constant name, so renaming a constant changes the exchanged
	 * file names.
	 */
	String getBCMCode();

	FileFormat getFileFormat();

	String getDescription();

	TransferDirection getTransferDirection();

	/**
	 * Zusammenführbare Dateien haben einen festen Namen und werden gesammelt, alle anderen werden
	 * einzeln mit Zeitstempel im Namen abgelegt.
	 */
	boolean isMergeable();

	/**
	 * Für DCDSHub-Dateien ist keine Schnittstellen-ID vergeben.
	 */
	default Interface getInterfaceName() {
		return null;
	}

	/** Dateiname ohne Endung */
	default String getFileName() {
		return getBCMCode();
	}

	/**
	 * Dateiname mit Endung; bei nicht zusammenführbaren Dateien mit dem aktuellen Zeitstempel, z.B.
	 * "OTDW_20240301120000123.json".
	 */
	default String getFullFileName() {
		if (isMergeable()) {
			return getFileName() + "." + getFileFormat().getFileNameExtension();
		}
		// The timestamp has millisecond precision. Two calls in the same millisecond return the
		// same name, and separate calls may return different names.
		return getFileName() + "_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")) + "."
				+ getFileFormat().getFileNameExtension();
	}
}
