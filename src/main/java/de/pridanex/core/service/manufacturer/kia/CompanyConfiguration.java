/*
 * Holds one company's settings for a manufacturer integration: the company, a dealer number, a
 * manufacturer code and two feature switches with their credentials. Only the company is set at
 * construction; everything else is filled through setters.
 */
package de.pridanex.core.service.manufacturer.kia;

import de.pridanex.api.dms.bean.Firma;

import java.text.DecimalFormat;

public class CompanyConfiguration {
	/**
	 * DecimalFormat is not thread-safe and this instance is shared through a public static field,
	 * so formatting goes through a clone, as in getMyConnectDealerNumber.
	 */
	public static final DecimalFormat dealerNumberFormat = new DecimalFormat("0000");

	private Firma firma;

	private Integer dealerNumber;
	private String herstellerCode;

	/**
	 * Both switches default to false and the credential strings to null until they are set.
	 */
	private boolean myServiceEnabled;
	private String myServiceAuthKey;

	private boolean irisEnabled;
	private String irisSftpAuthUser;
	private String irisSftpAuthPass;
	
	public CompanyConfiguration(Firma firma) {
		this.firma = firma;
	}

	public Firma getFirma() {
		return firma;
	}

	public void setFirma(Firma firma) {
		this.firma = firma;
	}

	public boolean isMyServiceEnabled() {
		return myServiceEnabled;
	}

	public void setMyServiceEnabled(boolean myServiceEnabled) {
		this.myServiceEnabled = myServiceEnabled;
	}

	public String getMyConnectDealerNumber() {
		// Without a dealer number there is nothing to derive, so null is returned.
		if (dealerNumber == null) {
			return null;
		}

		// The pattern pads to at least four digits without cutting longer numbers: 42 becomes
		// "C07VA00042" and 12345 becomes "C07VA012345".
		return "C07VA0" + ((DecimalFormat) dealerNumberFormat.clone()).format(dealerNumber.longValue());
	}

	public Integer getDealerNumber() {
		return dealerNumber;
	}

	public void setDealerNumber(Integer dealerNumber) {
		this.dealerNumber = dealerNumber;
	}

	public String getMyServiceAuthKey() {
		return myServiceAuthKey;
	}

	public void setMyServiceAuthKey(String myServiceAuthKey) {
		this.myServiceAuthKey = myServiceAuthKey;
	}

	public boolean isIrisEnabled() {
		return irisEnabled;
	}

	public void setIrisEnabled(boolean irisEnabled) {
		this.irisEnabled = irisEnabled;
	}

	public String getIrisSftpAuthUser() {
		return irisSftpAuthUser;
	}

	public void setIrisSftpAuthUser(String irisSftpAuthUser) {
		this.irisSftpAuthUser = irisSftpAuthUser;
	}

	public String getIrisSftpAuthPass() {
		return irisSftpAuthPass;
	}

	public void setIrisSftpAuthPass(String irisSftpAuthPass) {
		this.irisSftpAuthPass = irisSftpAuthPass;
	}

	public String getHerstellerCode() {
		return herstellerCode;
	}

	public void setHerstellerCode(String herstellerCode) {
		this.herstellerCode = herstellerCode;		
	}	
}
