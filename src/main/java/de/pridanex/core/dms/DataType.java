package de.pridanex.core.dms;

/**
 * Datenarten, die eine Firma aus den Daten einer anderen Firma beziehen kann. Der Schlüssel ist
 * der Name der Einstellung in der Konfiguration der gemeinsamen Daten.
 */
public enum DataType {
	/**
	 * ADRE and CUSTOMER share one key, so either both are shared or neither is. CompanyJointlyData
	 * also maps gemeinsameAdre onto this key.
	 */
	ADRE("gemeinsameKundenDaten"),
	CUSTOMER("gemeinsameKundenDaten"),
	VEHICLE("gemeinsameFahrzeugDaten"),
	PROSPECT("gemeinsameInteressenten"),
	LABOUR_VALUES("gemeinsameArbeitswerte"),
	TEXT("gemeinsameTexte"),
	TABLES("gemeinsameTabellen"),
	WHEEL_WAREHOUSE("gemeinsameReifenLager"),
	MANUFACTURER_CODES("gemeinsameHerstellerCodes"),
	RENTAL_CAR("gemeinsameMietWagen"),
	EMPLOYEE("gemeinsameMitarbeiter"),
	PARTS("gemeinsameTeileStammDaten"),
	FIBU("gemeinsameFibuUebergabe"),
	DISCOUNT_GROUPS("gemeinsameRabattGruppen");

	private final String configKey;

	DataType(String configKey) {
		this.configKey = configKey;
	}

	public String getConfigKey() {
		return configKey;
	}
}
