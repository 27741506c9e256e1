package de.pridanex.core.license;

import de.pridanex.api.license.ClientLicense;
import de.pridanex.api.license.LicenseException;
import de.pridanex.core.engine.ServerEngine;
import de.bravania.shared.license.LicenseV2;

import java.time.LocalDate;

/**
 * Verwaltet die Lizenz des Servers und vergibt daraus die Client-Lizenzen.
 */
public interface LicenseEngine extends ServerEngine {

	/**
	 * @throws IllegalStateException mit einer {@link LicenseException} als Ursache, wenn keine Lizenz vorliegt
	 */
	LicenseV2 getLicense();

	/**
	 * Expiry date of the server license; throws LicenseException when there is none.
	 */
	LocalDate getExpiresOn() throws LicenseException;

	ClientLicense requestClientLicense(ClientType clientType) throws LicenseException;

	void releaseClientLicense(ClientLicense clientLicense);

	int getMaxLicenseCount(int firma, ClientType clientType);
}
