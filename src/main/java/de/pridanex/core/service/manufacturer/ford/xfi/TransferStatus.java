package de.pridanex.core.service.manufacturer.ford.xfi;

/**
 * Status der hochgeladenen FORD-Files
 */
public enum TransferStatus {
	/**
	 *  Datentransfer angelegt.
	 */
	CREATED(0),
	/**
	 * Hochgeladene Datei konnte nicht gelesen werden
	 */
	PARSE_ERROR(1), 
	/**
	 * Bereit zum Versand an FORD.
	 */
	QUEUED_TO_SEND(2), 
	/**
	 * Bereit zum Neuversand an FORD.
	 */
	QUEUED_TO_RESEND(3),
	/**
	 * Fehler bei Versand an FORD.
	 */
	FORD_ERROR(4),
	/**
	 * Sonstiger Fehler bei der Verarbeitung der Datei.
	 */
	OTHER_ERROR(5),
	/**
	 * Bereit zum Import.
	 */
  QUEUED_TO_IMPORT(6),
  /**
   * Bereit zum erneuten Import
   */
	QUEUED_TO_REIMPORT(7),
	/**
	 * Sonstige Fehler beim Import
	 */
	IMPORT_OTHER_ERROR(8),
	/**
	 * Erfolgreich importiert
	 */
	SUCCESS(9);
	;
	/**
	 * The database id is fixed per constant and is independent of ordinal(), so reordering
	 * constants does not change stored values.
	 */
	private int databaseId;
	
	private TransferStatus(int databaseId) {
		this.databaseId = databaseId;
	}

	public int getDatabaseId() {
		return databaseId;
	}

	/**
	 * Reverse of getDatabaseId; a new constant must also get a case here. Unknown ids such as 10
	 * or -1 return null, not an exception.
	 */
	public static TransferStatus valueOfId(int id) {
		switch (id) {
		case 0: return CREATED;
		case 1: return PARSE_ERROR;
		case 2: return QUEUED_TO_SEND;
		case 3: return QUEUED_TO_RESEND;
		case 4: return FORD_ERROR;
		case 5: return OTHER_ERROR;
		case 6: return QUEUED_TO_IMPORT;
		case 7: return QUEUED_TO_REIMPORT;
		case 8: return IMPORT_OTHER_ERROR;
		case 9: return SUCCESS;
		default: return null;
		}
	}
}
