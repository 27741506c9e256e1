/*
 * Inbound file types received from the hub. Each uses its constant name as BCM code and carries a
 * format, a mergeable flag and a description. Through the DCDSHubFile defaults, mergeable types
 * get a fixed file name, while the two JSON types are not mergeable and get a timestamp in the
 * name. Every constant reports direction INBOUND.
 */
package de.pridanex.core.service.manufacturer.ford.dcdshub;

/**
 * Von Ford über den DCDSHub bereitgestellte Dateien.
 */
public enum DCDSHubInboundFile implements DCDSHubFile {
	/**
	 * The three master types use INHOUSE_MASTER, whose new file replaces the previous one. Plain
	 * INHOUSE types are appended instead.
	 */
	PMSTR(FileFormat.INHOUSE_MASTER, true, "Parts Master"),
	FMAST(FileFormat.INHOUSE_MASTER, true, "Komplettpakete (Stammdaten)"),
	LMSTR(FileFormat.INHOUSE_MASTER, true, "Arbeitswerte (Stammdaten)"),
	FCJLX(FileFormat.INHOUSE, true, "Komplettpakete (Ausnahmen)"),
	LLEXC(FileFormat.INHOUSE, true, "Arbeitswerte (Ausnahmen)"),
	OTDMK(FileFormat.INHOUSE, true, "OTD Marktdaten"),
	PLEXC(FileFormat.INHOUSE, true, "Teile (Ausnahmen)"),
	PMKTT(FileFormat.INHOUSE, true, "Teile Marketing"),
	PAMND(FileFormat.INHOUSE, true, "Teilepreismeldungen"),
	FFLUD(FileFormat.INHOUSE, true, "Komplettpakete (Änderungen)"),
	/**
	 * Not mergeable, so each file gets a name such as OTDU_ plus a 17-digit timestamp plus .json.
	 */
	OTDU(FileFormat.JSON, false, "Vista OTD"),
	OTDW(FileFormat.JSON, false, "Vista OTD WERS"),
	VBILL(FileFormat.INHOUSE, true, "Fahrzeugrechnungen"),
	VCRDB(FileFormat.INHOUSE, true, "Fahrzeuggutschriften/-belastungen"),
	VREG(FileFormat.INHOUSE, true, "Fahrzeugzulassungen"),
	VCRE(FileFormat.INHOUSE, true, "Fahrzeuggutschriften"),
	PRCS(FileFormat.INHOUSE, true, "Garantie-Verarbeitungsstatus");

	private final FileFormat fileFormat;
	private final boolean mergeable;
	private final String description;

	DCDSHubInboundFile(FileFormat fileFormat, boolean mergeable, String description) {
		this.fileFormat = fileFormat;
		this.mergeable = mergeable;
		this.description = description;
	}

	@Override
	public String getBCMCode() {
		// The constant name also serves as the file name, so renaming a constant changes the names
		// used on disk.
		return name();
	}

	@Override
	public FileFormat getFileFormat() {
		return fileFormat;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public TransferDirection getTransferDirection() {
		return TransferDirection.INBOUND;
	}

	@Override
	public boolean isMergeable() {
		return mergeable;
	}
}
