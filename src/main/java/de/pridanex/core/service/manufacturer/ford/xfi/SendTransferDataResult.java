/*
 * Holds the outcome of a send: a SendResult, an optional status text and throwable, and two file
 * ids. IMPORT results can only come from CreateImportResponseResult, which sets the file ids; both
 * CreateResult overloads throw a RuntimeException for IMPORT, so every other result keeps both ids
 * at 0. Fields are not changed after construction, and getStatusDetails renders the throwable with
 * Utils.toString or returns null.
 */
package de.pridanex.core.service.manufacturer.ford.xfi;

import de.pridanex.core.utils.Utils;

public class SendTransferDataResult {
	public static final SendTransferDataResult EmptyOkResult = new SendTransferDataResult(SendResult.OK, null, null);
	
	public static enum SendResult {
		OK,
		TEMPFAIL,
		FORDERROR,
		OTHERERROR,
		IMPORT
		};

	public static SendTransferDataResult CreateResult(SendResult sendResult, String statusText, Throwable t) {
		// Rejecting IMPORT here ensures that an IMPORT result always comes from
		// CreateImportResponseResult with its file ids.
		if (sendResult == SendResult.IMPORT) {
			throw new RuntimeException("Bitte Methode CreateImportResponseResult verwenden");
		}
		
		return new SendTransferDataResult(sendResult, statusText, t);
	}	
	
	public static SendTransferDataResult CreateResult(SendResult sendResult, String statusText) {
		if (sendResult == SendResult.IMPORT) {
			throw new RuntimeException("Bitte Methode CreateImportResponseResult verwenden");
		}
		
		return new SendTransferDataResult(sendResult, statusText, null);
	}
	
	/**
	 * An IMPORT result has no status text or throwable, so getStatusText and getStatusDetails
	 * return null for it; callers read the two file ids instead.
	 */
	public static SendTransferDataResult CreateImportResponseResult(int responseDataFileId, int dmsImportDataFileId) {
		return new SendTransferDataResult(SendResult.IMPORT, null, null, responseDataFileId, dmsImportDataFileId);
	}
	
	private SendResult sendResult;
	private String statusText;
	private Throwable throwable;
	private int responseDataFileId;
	private int dmsImportDataFileId;
	
	private SendTransferDataResult(SendResult sendResult, String statusText, Throwable t) {
		// Non-import results use 0 for both file ids.
		this(sendResult, statusText, t, 0, 0);
	}
	
	private SendTransferDataResult(SendResult sendResult, String statusText, Throwable t, int responseDataFileId, int dmsImportDataFileId) {
		this.sendResult = sendResult;
		this.statusText = statusText;
		this.throwable = t;
		this.responseDataFileId = responseDataFileId;
		this.dmsImportDataFileId = dmsImportDataFileId;
	}
	
	public SendResult getSendResult() {
		return sendResult;
	}
	
	public String getStatusText() {
		return statusText;
	}
	
	public String getStatusDetails() {
		if (throwable != null) return Utils.toString(throwable);
		return null;
	}
	
	public int getResponseDataFileId() {
		return responseDataFileId;
	}
	
	public int getDmsImportDataFileId() {
		return dmsImportDataFileId;
	}
	
	public Throwable getThrowable() {
		return throwable;
	}

	
}
