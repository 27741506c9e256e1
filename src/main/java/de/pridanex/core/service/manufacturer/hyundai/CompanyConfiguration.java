/*
 * Holds one company's Hyundai interface settings: its Firma, dealer id, DIH sender code and
 * authorization key, and the DIH, WA and HCX switches. HyundaiService fills a fresh instance from
 * the configuration on every lookup, and the DIH services read it to decide whether DIH may run
 * for that company.
 */
package de.pridanex.core.service.manufacturer.hyundai;

import de.pridanex.api.dms.bean.Firma;

public class CompanyConfiguration {
	/**
	 * Only the constructor and setFirma assign it; the other fields stay null or false until
	 * HyundaiService calls their setters.
	 */
	private Firma firma;
	private String dealerId;
	private String dihSenderCode;
	private String dihAuthorizationKey;
	private boolean dihEnabled;
	private boolean waEnabled;
	private boolean hcxEnabled;

	public CompanyConfiguration(Firma firma) {
		this.firma = firma;
	}

	public Firma getFirma() {
		return firma;
	}

	public void setFirma(Firma firma) {
		this.firma = firma;
	}

	public String getDihSenderCode() {
		return dihSenderCode;
	}

	public void setDihSenderCode(String dihSenderCode) {
		this.dihSenderCode = dihSenderCode;
	}

	public String getDihAuthorizationKey() {
		return dihAuthorizationKey;
	}

	public void setDihAuthorizationKey(String dihAuthorizationKey) {
		this.dihAuthorizationKey = dihAuthorizationKey;
	}

	public boolean isDihEnabled() {
		return dihEnabled;
	}

	public void setDihEnabled(boolean dihEnabled) {
		this.dihEnabled = dihEnabled;
	}

	public boolean isWaEnabled() {
		return waEnabled;
	}

	public void setWaEnabled(boolean waEnabled) {
		this.waEnabled = waEnabled;
	}

	public boolean isHcxEnabled() {
		return hcxEnabled;
	}

	public void setHcxEnabled(boolean hcxEnabled) {
		this.hcxEnabled = hcxEnabled;
	}

	public String getDealerId() {
		return dealerId;
	}

	public void setDealerId(String dealerId) {
		this.dealerId = dealerId;
	}
}
