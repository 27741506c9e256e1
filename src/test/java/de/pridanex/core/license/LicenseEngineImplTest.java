/*
 * Checks that a LicenseEngineImpl built with a null context and no license refuses each licensed
 * request.
 */
package de.pridanex.core.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.pridanex.api.license.LicenseException;

import org.junit.jupiter.api.Test;

class LicenseEngineImplTest {

	@Test
	void everythingThatNeedsALicenseIsRefused() {
		LicenseEngineImpl engine = new LicenseEngineImpl(null);
		assertThrows(LicenseException.class, () -> engine.requestClientLicense(ClientType.WORKSTATION));
		assertThrows(LicenseException.class, engine::getExpiresOn);
		// getLicense wraps the LicenseException as the cause of an IllegalStateException.
		// getMaxLicenseCount reports 0 instead of throwing.
		assertInstanceOf(LicenseException.class, assertThrows(IllegalStateException.class, engine::getLicense).getCause());
		assertEquals(0, engine.getMaxLicenseCount(1, ClientType.WORKSTATION));
	}
}
