/*
 * Holds the state of one data transfer reported back to the manufacturer: identifying numbers,
 * several file ids, free exchange text, a current TransferStatus and a growing list of
 * TransferDataLog entries. Getters are public, while every setter and addTransferDataLog are
 * package-private, so only classes in this package can fill or change an instance.
 */
package de.pridanex.core.service.manufacturer.ford.xfi;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 
 * Enthält Informationen über den Status der Daten bei einer Rückmeldung an den Hersteller.
 */
public class TransferData {
	/**
	 * Every int field here stays 0 until its setter is called.
	 */
	private int id;
	private String interfaceName;
	private int companyNumber;
	private int processId;
	private int dmsDataFileId;
	private int dataFileId;
	private int responseDataFileId;
	private int dmsImportDataFileId;
	private String exchangeInformation;
	/**
	 * Starts at CREATED, so a fresh transfer has a status before setStatus runs; each setStatus
	 * call replaces it.
	 */
	private TransferStatus status = TransferStatus.CREATED;
	private LocalDateTime createTime;
	private int createBy;
	private String senderDealerNumber;
	
	/**
	 * Entries in insertion order; duplicates are kept, since List.add does not check for them.
	 */
	private List<TransferDataLog> transferDataLogs = new ArrayList<>();

	public int getId() {
		return id;
	}

	public String getInterfaceName() {
		return interfaceName;
	}

	public int getProcessId() {
		return processId;
	}

	public int getCompanyNumber() {
		return companyNumber;
	}

	public int getDmsDataFileId() {
		return dmsDataFileId;
	}

	public int getDataFileId() {
		return dataFileId;
	}

	public LocalDateTime getCreateTime() {
		return createTime;
	}

	public int getCreateBy() {
		return createBy;
	}

	public String getSenderDealerNumber() {
		return senderDealerNumber;
	}

	public TransferStatus getStatus() {
		return status;
	}
	
	/**
	 * A read-only view over the live list: entries added later through addTransferDataLog appear
	 * in a view taken earlier, while add or remove on the view throws
	 * UnsupportedOperationException.
	 */
	public List<TransferDataLog> getTransferDataLogs() {
		return Collections.unmodifiableList(transferDataLogs);
	}

	public int getResponseDataFileId() {
		return responseDataFileId;
	}

	public int getDmsImportDataFileId() {
		return dmsImportDataFileId;
	}

	public String getExchangeInformation() {
		return exchangeInformation;
	}

	void setId(int id) {
		this.id = id;
	}

	void setInterfaceName(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	void setProcessId(int processId) {
		this.processId = processId;
	}

	void setCompanyNumber(int companyNumber) {
		this.companyNumber = companyNumber;
	}

	void setDmsDataFileId(int dmsDataFileId) {
		this.dmsDataFileId = dmsDataFileId;
	}

	void setDataFileId(int dataFileId) {
		this.dataFileId = dataFileId;
	}

	void setCreateTime(LocalDateTime createTime) {
		this.createTime = createTime;
	}

	void setCreateBy(int createBy) {
		this.createBy = createBy;
	}

	void setSenderDealerNumber(String senderDealerNumber) {
		this.senderDealerNumber = senderDealerNumber;
	}

	/**
	 * Appends with no null or duplicate check; the only way to grow the list.
	 */
	void addTransferDataLog(TransferDataLog transferDataLog) {
		this.transferDataLogs.add(transferDataLog);
	}

	void setStatus(TransferStatus status) {
		this.status = status;
	}

	void setResponseDataFileId(int responseDataFileId) {
		this.responseDataFileId = responseDataFileId;
	}

	void setDmsImportDataFileId(int dmsImportDataFileId) {
		this.dmsImportDataFileId = dmsImportDataFileId;
	}

	void setExchangeInformation(String exchangeInformation) {
		this.exchangeInformation = exchangeInformation;
	}
}
