package de.pridanex.core.service.manufacturer.ford.dcdshub;

/**
 * Format einer DCDSHub-Datei. INHOUSE_MASTER ersetzt beim Bereitstellen die vorherige Datei,
 * INHOUSE wird angehängt.
 */
public enum FileFormat {
	/**
	 * Both Inhouse formats share "txt", so the extension alone does not tell them apart.
	 */
	INHOUSE("txt"),
	INHOUSE_MASTER("txt"),
	JSON("json");

	private final String fileNameExtension;

	FileFormat(String fileNameExtension) {
		this.fileNameExtension = fileNameExtension;
	}

	public String getFileNameExtension() {
		return fileNameExtension;
	}
}
