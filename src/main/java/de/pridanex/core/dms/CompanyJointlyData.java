package de.pridanex.core.dms;

import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;

/**
 * Konfiguration der firmenübergreifenden Nutzung von Daten einer Firma: auf welche Firma sie
 * verweist und welche Datenarten sie von dort bezieht.
 */
public class CompanyJointlyData {

	private final int companyNumber;
	/** Firma, deren Daten genutzt werden; 0, wenn die Firma keine fremden Daten nutzt */
	private final int masterDataCompanyNumber;
	/** Schlüssel der gemeinsam genutzten Datenarten */
	private final Set<String> sharedKeys;

	private CompanyJointlyData(int companyNumber, int masterDataCompanyNumber, Set<String> sharedKeys) {
		this.companyNumber = companyNumber;
		this.masterDataCompanyNumber = masterDataCompanyNumber;
		// Wrapped read-only. The TreeSet keeps the keys sorted, which fixes their order in
		// toString.
		this.sharedKeys = Collections.unmodifiableSet(sharedKeys);
	}

	/**
	 * Liest die gespeicherte Konfiguration einer Firma. <code>null</code> steht für eine Firma ohne
	 * Verweis.
	 */
	public static CompanyJointlyData parseConfig(int companyNumber, JSONObject config) {
		// Example: {"verweisAufFirma":2, "gemeinsameAdre":true, "gemeinsameTexte":false} gives
		// master company 2 and keys [gemeinsameKundenDaten].
		Set<String> keys = new TreeSet<>();
		if (config == null) {
			return new CompanyJointlyData(companyNumber, 0, keys);
		}
		for (String key : config.keySet()) {
			// Only keys with a true value count. verweisAufFirma holds the company number, not a
			// flag.
			if (!"verweisAufFirma".equals(key) && config.optBoolean(key, false)) {
				keys.add(key);
			}
		}
		// Eine gemeinsame Adressdatei umfasst die Kundendaten
		if (keys.remove("gemeinsameAdre")) {
			keys.add(DataType.ADRE.getConfigKey());
		}
		return new CompanyJointlyData(companyNumber, config.optInt("verweisAufFirma", 0), keys);
	}

	public int getCompanyNumber() {
		return companyNumber;
	}

	public int getMasterDataCompanyNumber() {
		return masterDataCompanyNumber;
	}

	/**
	 * Bezieht die Firma die Daten dieser Art von einer anderen Firma?
	 */
	public boolean isSlaveData(DataType dataType) {
		// A reference to the company itself counts as no reference, so the company keeps its own
		// data.
		return masterDataCompanyNumber != 0 && masterDataCompanyNumber != companyNumber && sharedKeys.contains(dataType.getConfigKey());
	}

	/**
	 * Verwaltet die Firma die Daten dieser Art selbst?
	 */
	public boolean isMasterData(DataType dataType) {
		return !isSlaveData(dataType);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CompanyJointlyData)) {
			return false;
		}
		CompanyJointlyData other = (CompanyJointlyData) obj;
		return companyNumber == other.companyNumber && masterDataCompanyNumber == other.masterDataCompanyNumber
				&& sharedKeys.equals(other.sharedKeys);
	}

	@Override
	public int hashCode() {
		return Objects.hash(companyNumber, masterDataCompanyNumber, sharedKeys);
	}

	@Override
	public String toString() {
		return "CompanyJointlyData[firma=" + companyNumber + ", verweisAufFirma=" + masterDataCompanyNumber + ", " + sharedKeys + "]";
	}
}
