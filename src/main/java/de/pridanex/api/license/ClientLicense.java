package de.pridanex.api.license;

/**
 * Lizenz einer verbundenen Arbeitsstation. Sie vergibt die Benutzerlizenzen für die Anmeldungen an
 * diesem Client.
 */
public interface ClientLicense {

	boolean isHostLicenceUsed();

	UserLicense requestUserLicense(String kuerzel, int firma, int programUid) throws LicenseException;

	/**
	 * Hands a licence from requestUserLicense back to this client.
	 */
	void releaseUserLicense(UserLicense userLicense);
}
