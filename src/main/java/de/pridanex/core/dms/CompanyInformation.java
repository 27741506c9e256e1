/*
 * Immutable holder for one company's master data, as AbstractCobolProxy.getCompanyInformation
 * builds it from the DMS answer. Any field can be null when the DMS leaves it out.
 */
package de.pridanex.core.dms;

/**
 * Stammdaten einer Firma aus dem DMS (Anschrift, Kontakt, Steuernummern)
 */
public class CompanyInformation {

	private final String name;
	private final String name2;
	private final String street;
	private final String zipCode;
	private final String city;
	private final String telephone;
	/**
	 * Null rather than empty when the DMS sends no address, because AbstractCobolProxy maps an
	 * empty email value to null.
	 */
	private final String email;
	private final String taxNumber;
	private final String vatNumber;

	public CompanyInformation(String name, String name2, String street, String zipCode, String city, String telephone, String email,
			String taxNumber, String vatNumber) {
		this.name = name;
		this.name2 = name2;
		this.street = street;
		this.zipCode = zipCode;
		this.city = city;
		this.telephone = telephone;
		this.email = email;
		this.taxNumber = taxNumber;
		this.vatNumber = vatNumber;
	}

	public String getName() {
		return name;
	}

	public String getName2() {
		return name2;
	}

	public String getStreet() {
		return street;
	}

	public String getZipCode() {
		return zipCode;
	}

	public String getCity() {
		return city;
	}

	public String getTelephone() {
		return telephone;
	}

	public String getEmail() {
		return email;
	}

	public String getTaxNumber() {
		return taxNumber;
	}

	public String getVatNumber() {
		return vatNumber;
	}
}
