/*
 * Holds one company's JLR interface settings: the company record, the VTAB and RIM switches and
 * the VTAB token. JLRService.getCompanyConfiguration builds a fresh instance on each call, so the
 * setters change only this snapshot and not the stored options.
 */
package de.pridanex.core.service.manufacturer.jlr;

import de.pridanex.api.dms.bean.Firma;

/**
 * Einstellungen einer Firma für die JLR-Schnittstellen, gelesen von {@link JLRService}.
 */
public class CompanyConfiguration {

	/**
	 * Fixed at construction and must not be null, since getCompanyNumber dereferences it.
	 */
	private final Firma firma;
	/**
	 * The flags start false and the token null until the setters run.
	 */
	private boolean vtabEnabled;
	private String vtabToken;
	private boolean rimEnabled;
	private boolean rimJaguarEnabled;
	private boolean rimLandroverEnabled;

	public CompanyConfiguration(Firma firma) {
		this.firma = firma;
	}

	public Firma getFirma() {
		return firma;
	}

	public int getCompanyNumber() {
		return firma.getFirmenNr();
	}

	public boolean isVtabEnabled() {
		return vtabEnabled;
	}

	public void setVtabEnabled(boolean vtabEnabled) {
		this.vtabEnabled = vtabEnabled;
	}

	public String getVtabToken() {
		return vtabToken;
	}

	public void setVtabToken(String vtabToken) {
		this.vtabToken = vtabToken;
	}

	public boolean isRimEnabled() {
		return rimEnabled;
	}

	public void setRimEnabled(boolean rimEnabled) {
		this.rimEnabled = rimEnabled;
	}

	public boolean isRimJaguarEnabled() {
		return rimJaguarEnabled;
	}

	public void setRimJaguarEnabled(boolean rimJaguarEnabled) {
		this.rimJaguarEnabled = rimJaguarEnabled;
	}

	public boolean isRimLandroverEnabled() {
		return rimLandroverEnabled;
	}

	public void setRimLandroverEnabled(boolean rimLandroverEnabled) {
		this.rimLandroverEnabled = rimLandroverEnabled;
	}
}
