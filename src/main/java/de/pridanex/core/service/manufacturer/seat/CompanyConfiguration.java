/*
 * Mutable holder for one company's Seat settings. It holds the enable flags for Autopart, DSMARIA
 * and the SFTP transfer, plus the country code, dealer number, WAN type, SFTP login and password,
 * and the transfer window bounds. Only the company is fixed at construction; SeatService fills
 * every other field through the setters. An instance is a snapshot of the configuration at the
 * time it was read and is never refreshed.
 */
package de.pridanex.core.service.manufacturer.seat;

import de.pridanex.api.dms.bean.Firma;

/**
 * Einstellungen einer Firma für die Seat-Schnittstellen, gelesen von {@link SeatService}. Die
 * Händlernummer ist der Partnercode der Firma.
 */
public class CompanyConfiguration {

	/**
	 * Final, so one instance always belongs to the same company.
	 */
	private final Firma firma;
	/**
	 * The flags stay false until set, and SeatService passes false as the default when a parameter
	 * is missing.
	 */
	private boolean autopartEnabled;
	private boolean dsmariaEnabled;
	private boolean datatransferEnabled;
	private String countryCode;
	private String dealerNumber;
	private String datatransferWanType;
	private String datatransferSftpLogin;
	private String datatransferSftpPassword;
	/**
	 * Both window bounds are kept as the raw configuration strings; this class neither parses nor
	 * checks them.
	 */
	private String datatransferTransfertimeFrom;
	private String datatransferTransfertimeTo;

	public CompanyConfiguration(Firma firma) {
		this.firma = firma;
	}

	public Firma getFirma() {
		return firma;
	}

	public boolean isAutopartEnabled() {
		return autopartEnabled;
	}

	public void setAutopartEnabled(boolean autopartEnabled) {
		this.autopartEnabled = autopartEnabled;
	}

	public boolean isDsmariaEnabled() {
		return dsmariaEnabled;
	}

	public void setDsmariaEnabled(boolean dsmariaEnabled) {
		this.dsmariaEnabled = dsmariaEnabled;
	}

	public boolean isDatatransferEnabled() {
		return datatransferEnabled;
	}

	public void setDatatransferEnabled(boolean datatransferEnabled) {
		this.datatransferEnabled = datatransferEnabled;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public String getDealerNumber() {
		return dealerNumber;
	}

	public void setDealerNumber(String dealerNumber) {
		this.dealerNumber = dealerNumber;
	}

	public String getDatatransferWanType() {
		return datatransferWanType;
	}

	public void setDatatransferWanType(String datatransferWanType) {
		this.datatransferWanType = datatransferWanType;
	}

	public String getDatatransferSftpLogin() {
		return datatransferSftpLogin;
	}

	public void setDatatransferSftpLogin(String datatransferSftpLogin) {
		this.datatransferSftpLogin = datatransferSftpLogin;
	}

	public String getDatatransferSftpPassword() {
		return datatransferSftpPassword;
	}

	public void setDatatransferSftpPassword(String datatransferSftpPassword) {
		this.datatransferSftpPassword = datatransferSftpPassword;
	}

	public String getDatatransferTransfertimeFrom() {
		return datatransferTransfertimeFrom;
	}

	public void setDatatransferTransfertimeFrom(String datatransferTransfertimeFrom) {
		this.datatransferTransfertimeFrom = datatransferTransfertimeFrom;
	}

	public String getDatatransferTransfertimeTo() {
		return datatransferTransfertimeTo;
	}

	public void setDatatransferTransfertimeTo(String datatransferTransfertimeTo) {
		this.datatransferTransfertimeTo = datatransferTransfertimeTo;
	}
}
