package de.pridanex.core.service.manufacturer.seat.autopart;

import de.pridanex.core.service.manufacturer.seat.iaxd.IAXDDataObject;

/**
 * Autopart-Datei mit dem Änderungsdatum der DMS-Datei, nach dem die Dateien versendet werden
 */
public class AutopartIAXDDataObject extends IAXDDataObject {

	/**
	 * The modification time of the DMS file. Files are sent in order of this value.
	 */
	private final long fileDate;

	public AutopartIAXDDataObject(String countryCode, String dealerNumber, char brand, String filename, String content, long fileDate) {
		super(countryCode, dealerNumber, brand, filename, content);
		this.fileDate = fileDate;
	}

	public long getFileDate() {
		return fileDate;
	}
}
