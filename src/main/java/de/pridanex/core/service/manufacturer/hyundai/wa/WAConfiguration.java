package de.pridanex.core.service.manufacturer.hyundai.wa;

/**
 * Einstellungen einer Firma für einen WA-Aufruf: Firmennummer sowie Herstellercode und Bereich
 * des Werkstatt-Stundensatzes aus dem Hyundai-Herstellereintrag des DMS.
 */
public class WAConfiguration {

	/**
	 * Company number passed to the DMS call.
	 */
	private int firma;
	/**
	 * Sent as the last '|'-separated field of the customer/vehicle query.
	 */
	private String herstellerCode;
	private int bereichStundensatz;

	public int getFirma() {
		return firma;
	}

	public void setFirma(int firma) {
		this.firma = firma;
	}

	public String getHerstellerCode() {
		return herstellerCode;
	}

	public void setHerstellerCode(String herstellerCode) {
		this.herstellerCode = herstellerCode;
	}

	public void setBereichStundensatz(int bereichStundensatz) {
		this.bereichStundensatz = bereichStundensatz;
	}
}
