package de.pridanex.core.service.manufacturer.ford.dcdshub;

/**
 * Vom DMS erzeugte und über den DCDSHub an Ford übermittelte Dateien. Das DMS legt sie als
 * "&lt;BCM-Code&gt;_&lt;yyyyMMddHHmmss&gt;.txt" im Ausgangsverzeichnis ab.
 */
public enum DCDSHubOutboundFile implements DCDSHubFile {
	R1EA("Werkstattmeldungen"),
	R3EA("Verkaufsmeldungen");

	private final String description;

	DCDSHubOutboundFile(String description) {
		this.description = description;
	}

	@Override
	public String getBCMCode() {
		// As for inbound files, the constant name is the BCM code.
		return name();
	}

	@Override
	public FileFormat getFileFormat() {
		// Always INHOUSE and never mergeable, so getFullFileName always adds a timestamp and
		// "txt".
		return FileFormat.INHOUSE;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public TransferDirection getTransferDirection() {
		return TransferDirection.OUTBOUND;
	}

	@Override
	public boolean isMergeable() {
		return false;
	}
}
