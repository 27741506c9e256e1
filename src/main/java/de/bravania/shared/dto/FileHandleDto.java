/*
 * Describes one file handle opened by a client: number, file, open mode and lock flag are fixed at
 * construction, while primary key and last operation are updated afterwards. toJSON renders the
 * current state, using hyphenated keys for open mode and lock.
 */
package de.bravania.shared.dto;

import org.json.JSONObject;

/**
 * Ein vom DMS-Client geöffnetes Datei-Handle
 */
public class FileHandleDto {

	private final int handleNumber;
	private final String file;
	private final int openMode;
	private final boolean withLock;
	private String primaryKey;
	/** Letzte Operation auf dem Handle (1 = open, 3 = read, 5 = write, 7 = rewrite, 11 = close ...) */
	private int operation;

	public FileHandleDto(int handleNumber, String file, int openMode, boolean withLock) {
		this.handleNumber = handleNumber;
		this.file = file;
		this.openMode = openMode;
		this.withLock = withLock;
	}

	public int getHandleNumber() {
		return handleNumber;
	}

	public String getFile() {
		return file;
	}

	/**
	 * Returns the int field boxed, so the result is never null.
	 */
	public Integer getOpenMode() {
		return openMode;
	}

	public String getPrimaryKey() {
		return primaryKey;
	}

	public void setPrimaryKey(String primaryKey) {
		this.primaryKey = primaryKey;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public JSONObject toJSON() {
		// A null primary key is left out of the JSON by org.json; operation is 0 until
		// setOperation is called.
		return new JSONObject().put("handle", handleNumber).put("file", file).put("open-mode", openMode).put("with-lock", withLock)
				.put("primaryKey", primaryKey).put("operation", operation);
	}
}
