/*
 * Holds one company's settings for a set of manufacturer interfaces as a plain mutable bean. It
 * stores the company itself, its site code and dealer number, and one on/off flag per interface.
 * Only the company is set by the constructor; everything else is filled in through setters
 * afterwards.
 */
package de.pridanex.core.service.manufacturer.ford;

import de.pridanex.api.dms.bean.Firma;

public class CompanyConfiguration {
  /**
   * Set by the constructor but replaceable through setFirma. Neither path checks it for null.
   */
  private Firma firma;
  /**
   * Site code and dealer number stay null until their setters are called, so readers must handle a
   * missing value.
   */
  private String siteCode;
  private String dealerNumber;
  /**
   * Every interface flag starts as false, so an interface counts as disabled until its setter
   * switches it on.
   */
  private boolean ldsEnabled;
  private boolean vmiEnabled;
  private boolean owsEnabled;
  private boolean fsaEnabled;
  private boolean goasisEnabled;
  private boolean ecatEnabled;
  private boolean fhdSalesEnabled;
  private boolean usedVehicleSalesEnabled;
  private boolean customerUpdateEnabled;
  private boolean otcEnabled;
  private boolean roEnabled;
  private boolean voiEnabled;
  private boolean osbEnabled;
  /**
   * Each flag has one is-getter and one setter, with no further logic or validation.
   */
  private boolean dcdsHubEnabled;
  
  public CompanyConfiguration(Firma firma) {
    this.firma = firma;
  }
  
  public Firma getFirma() {
    return firma;
  }
  
  public void setFirma(Firma firma) {
    this.firma = firma;
  }
  
  public String getSiteCode() {
    return siteCode;
  }

  public void setSiteCode(String siteCode) {
    this.siteCode = siteCode;
  }

  public void setDealerNumber(String dealerNumber) {
    this.dealerNumber = dealerNumber;
  }

  public boolean isLdsEnabled() {
    return ldsEnabled;
  }
  
  public String getDealerNumber() {
    return dealerNumber;
  }
  
  public void setLdsEnabled(boolean ldsEnabled) {
    this.ldsEnabled = ldsEnabled;
  }

  public boolean isVmiEnabled() {
    return vmiEnabled;
  }

  public void setVmiEnabled(boolean vmiEnabled) {
    this.vmiEnabled = vmiEnabled;
  }

  public boolean isOwsEnabled() {
    return owsEnabled;
  }

  public void setOwsEnabled(boolean owsEnabled) {
    this.owsEnabled = owsEnabled;
  }

  public boolean isFsaEnabled() {
    return fsaEnabled;
  }

  public void setFsaEnabled(boolean fsaEnabled) {
    this.fsaEnabled = fsaEnabled;
  }

  public boolean isGoasisEnabled() {
    return goasisEnabled;
  }

  public void setGoasisEnabled(boolean goasisEnabled) {
    this.goasisEnabled = goasisEnabled;
  }

  public boolean isEcatEnabled() {
    return ecatEnabled;
  }

  public void setEcatEnabled(boolean ecatEnabled) {
    this.ecatEnabled = ecatEnabled;
  }

  public boolean isFhdSalesEnabled() {
    return fhdSalesEnabled;
  }

  /**
   * The parameter is named fhdEnabled but writes fhdSalesEnabled, the value isFhdSalesEnabled
   * returns.
   */
  public void setFhdSalesEnabled(boolean fhdEnabled) {
    this.fhdSalesEnabled = fhdEnabled;
  }

  public boolean isUsedVehicleSalesEnabled() {
    return usedVehicleSalesEnabled;
  }

  public void setUsedVehicleSalesEnabled(boolean usedVehicleSalesEnabled) {
    this.usedVehicleSalesEnabled = usedVehicleSalesEnabled;
  }

  public boolean isCustomerUpdateEnabled() {
    return customerUpdateEnabled;
  }

  public void setCustomerUpdateEnabled(boolean customerUpdateEnabled) {
    this.customerUpdateEnabled = customerUpdateEnabled;
  }

  public boolean isOtcEnabled() {
    return otcEnabled;
  }

  public void setOtcEnabled(boolean otcEnabled) {
    this.otcEnabled = otcEnabled;
  }

  public boolean isRoEnabled() {
    return roEnabled;
  }

  public void setRoEnabled(boolean roEnabled) {
    this.roEnabled = roEnabled;
  }

  public boolean isVoiEnabled() {
    return voiEnabled;
  }

  public void setVoiEnabled(boolean voiEnabled) {
    this.voiEnabled = voiEnabled;
  }

  public boolean isOsbEnabled() {
    return osbEnabled;
  }

  public void setOsbEnabled(boolean osbEnabled) {
    this.osbEnabled = osbEnabled;
  }

  public boolean isDcdsHubEnabled() {
    return dcdsHubEnabled;
  }

  public void setDcdsHubEnabled(boolean dcdsHubEnabled) {
    this.dcdsHubEnabled = dcdsHubEnabled;
  }

}
