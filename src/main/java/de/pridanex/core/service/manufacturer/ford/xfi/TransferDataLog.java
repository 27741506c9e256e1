/*
 * Records one status entry of a transfer: a TransferStatus with short text and details, stamped
 * with a log time. Status starts at CREATED and logTime at the moment of construction;
 * package-private setters let this package override both.
 */
package de.pridanex.core.service.manufacturer.ford.xfi;

import java.time.LocalDateTime;

public class TransferDataLog {
	private int id;
	private TransferStatus status = TransferStatus.CREATED;
	private String statusText;
	private String statusDetails;
	private LocalDateTime logTime = LocalDateTime.now();
	
	public int getId() {
		return id;
	}
	
	public TransferStatus getStatus() {
		return status;
	}
	
	public String getStatusText() {
		return statusText;
	}
	
	public String getStatusDetails() {
		return statusDetails;
	}
	
	public LocalDateTime getLogTime() {
		return logTime;
	}
	
	void setId(int id) {
		this.id = id;
	}
	
	void setStatus(TransferStatus status) {
		this.status = status;
	}
	
	void setStatusText(String statusText) {
		this.statusText = statusText;
	}
	
	void setStatusDetails(String statusDetails) {
		this.statusDetails = statusDetails;
	}
	
	void setLogTime(LocalDateTime logTime) {
		this.logTime = logTime;
	}
	
}
