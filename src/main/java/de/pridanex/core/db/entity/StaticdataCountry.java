/*
 * JPA entity for one row of the staticdata_country table, holding a country's names in English and
 * German plus its code values. The mapping annotations sit on the getters, so the persistence
 * provider reads and writes state through the getter/setter pairs rather than the fields. Each
 * code column except stanag_1059, dialing_prefix and vehicle_license_code is declared unique. The
 * id is assigned by the database, and neither constructor sets it.
 */
package de.pridanex.core.db.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

/**
 *  Länder-Stammdaten
 */
@Entity
@Table(name = "staticdata_country",
		uniqueConstraints = {
				@UniqueConstraint(columnNames = "domain"),
				@UniqueConstraint(columnNames = "iso_3166_1_alpha2"),
				@UniqueConstraint(columnNames = "iso_3166_1_numeric"),
				@UniqueConstraint(columnNames = "fips_10_4"),
				@UniqueConstraint(columnNames = "iso_3166_1_alpha3")
		}
)
public class StaticdataCountry {
	// Stays null on new instances until the database assigns a value on insert, through the
	// IDENTITY strategy on getId.
	private Integer id;
	private String nameEn;
	private String nameDe;
	// Boxed Integer so the column can be absent; it is unique but not required.
	private Integer iso31661Numeric;
	private String iso31661Alpha2;
	private String iso31661Alpha3;
	private String fips104;
	private String stanag1059;
	private String domain;
	private String dialingPrefix;
	private String vehicleLicenseCode;
	private String url;

	// No-argument constructor the JPA provider uses to instantiate the entity when loading rows.
	public StaticdataCountry() {
	}

	// Fills exactly the non-id columns declared nullable = false (both names, alpha2, alpha3,
	// domain, url), so the result can be persisted; every optional code stays null.
	public StaticdataCountry(String nameEn, String nameDe, String iso31661Alpha2, String iso31661Alpha3, String domain, String url) {
		this.nameEn = nameEn;
		this.nameDe = nameDe;
		this.iso31661Alpha2 = iso31661Alpha2;
		this.iso31661Alpha3 = iso31661Alpha3;
		this.domain = domain;
		this.url = url;
	}

	// Sets every mapped column except the id.
	public StaticdataCountry(String nameEn, String nameDe, Integer iso31661Numeric, String iso31661Alpha2, String iso31661Alpha3, String fips104, String stanag1059, String domain, String dialingPrefix, String vehicleLicenseCode, String url) {
		this.nameEn = nameEn;
		this.nameDe = nameDe;
		this.iso31661Numeric = iso31661Numeric;
		this.iso31661Alpha2 = iso31661Alpha2;
		this.iso31661Alpha3 = iso31661Alpha3;
		this.fips104 = fips104;
		this.stanag1059 = stanag1059;
		this.domain = domain;
		this.dialingPrefix = dialingPrefix;
		this.vehicleLicenseCode = vehicleLicenseCode;
		this.url = url;
	}

	// Placing @Id on a getter selects property access, so renaming a getter renames the mapped
	// property, and annotations put on fields would not follow this mapping.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id", nullable = false)
	public Integer getId() {
		return this.id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	@Column(name = "name_en", nullable = false, length = 50)
	public String getNameEn() {
		return this.nameEn;
	}

	public void setNameEn(String nameEn) {
		this.nameEn = nameEn;
	}

	@Column(name = "name_de", nullable = false, length = 50)
	public String getNameDe() {
		return this.nameDe;
	}

	public void setNameDe(String nameDe) {
		this.nameDe = nameDe;
	}

	@Column(name = "iso_3166_1_numeric", unique = true)
	public Integer getIso31661Numeric() {
		return this.iso31661Numeric;
	}

	public void setIso31661Numeric(Integer iso31661Numeric) {
		this.iso31661Numeric = iso31661Numeric;
	}

	// The length of 2 only feeds the column definition; the setter accepts any string without
	// checking it.
	@Column(name = "iso_3166_1_alpha2", unique = true, nullable = false, length = 2)
	public String getIso31661Alpha2() {
		return this.iso31661Alpha2;
	}

	public void setIso31661Alpha2(String iso31661Alpha2) {
		this.iso31661Alpha2 = iso31661Alpha2;
	}

	@Column(name = "iso_3166_1_alpha3", unique = true, nullable = false, length = 3)
	public String getIso31661Alpha3() {
		return this.iso31661Alpha3;
	}

	public void setIso31661Alpha3(String iso31661Alpha3) {
		this.iso31661Alpha3 = iso31661Alpha3;
	}

	@Column(name = "fips_10_4", unique = true, length = 2)
	public String getFips104() {
		return this.fips104;
	}

	public void setFips104(String fips104) {
		this.fips104 = fips104;
	}

	@Column(name = "stanag_1059", length = 3)
	public String getStanag1059() {
		return this.stanag1059;
	}

	public void setStanag1059(String stanag1059) {
		this.stanag1059 = stanag1059;
	}

	// A unique, required column of length 2, separate from iso_3166_1_alpha2.
	@Column(name = "domain", unique = true, nullable = false, length = 2)
	public String getDomain() {
		return this.domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	@Column(name = "dialing_prefix", length = 10)
	public String getDialingPrefix() {
		return this.dialingPrefix;
	}

	public void setDialingPrefix(String dialingPrefix) {
		this.dialingPrefix = dialingPrefix;
	}

	@Column(name = "vehicle_license_code", length = 3)
	public String getVehicleLicenseCode() {
		return this.vehicleLicenseCode;
	}

	public void setVehicleLicenseCode(String vehicleLicenseCode) {
		this.vehicleLicenseCode = vehicleLicenseCode;
	}

	// Required column, so the short constructor also demands a url, up to 150 characters.
	@Column(name = "url", nullable = false, length = 150)
	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
