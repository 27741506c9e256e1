/*
 * Holds the outcome of an import: an ImportResult, an optional status text and an optional
 * throwable. Instances are made only through the static CreateResult factories or the shared
 * EmptyOkResult, and the fields are never changed after construction. getStatusDetails renders the
 * throwable with Utils.toString and returns null when there is none.
 */
package de.pridanex.core.service.manufacturer.ford.xfi;

import de.pridanex.core.utils.Utils;

public class ImportTransferDataResult {
	/**
	 * Shared OK result with no status text and no throwable.
	 */
	public static final ImportTransferDataResult EmptyOkResult = new ImportTransferDataResult(ImportResult.OK, null, null);
	
	public static enum ImportResult {
		OK,
		TEMPFAIL,
		OTHERERROR
		};

	public static ImportTransferDataResult CreateResult(ImportResult sendResult, String statusText, Throwable t) {
		return new ImportTransferDataResult(sendResult, statusText, t);
	}	
	
	public static ImportTransferDataResult CreateResult(ImportResult sendResult, String statusText) {
		return new ImportTransferDataResult(sendResult, statusText, null);
	}	
	
	/**
	 * Holds the ImportResult that getImportResult returns.
	 */
	private ImportResult sendResult;
	private String statusText;
	private Throwable throwable;
	
	private ImportTransferDataResult(ImportResult sendResult, String statusText, Throwable throwable) {
		this.sendResult = sendResult;
		this.statusText = statusText;
		this.throwable = throwable;
	}
	
	public ImportResult getImportResult() {
		return sendResult;
	}
	
	public String getStatusText() {
		return statusText;
	}
	
	public String getStatusDetails() {
		if (throwable != null) return Utils.toString(throwable);
		return null;
	}
	
	public Throwable getThrowable() {
		return throwable;
	}

	
}
