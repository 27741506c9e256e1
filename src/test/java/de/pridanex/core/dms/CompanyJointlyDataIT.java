package de.pridanex.core.dms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.core.TestServer;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Gemeinsame Daten der Firmen, wie die DMS-Engine sie aus dem DMS liest: die Filiale 2 des Test-Servers bezieht die
 * Kundendaten aus Firma 1 (Verweistabelle PPVE).
 */
class CompanyJointlyDataIT {

	@Test
	void branchUsesTheCustomersOfItsMasterCompany() throws Exception {
		DMSEngine dms = TestServer.get().getDmsEngine();

		CompanyJointlyData branch = dms.getCompanyJointlyDataForCompany(2);
		assertEquals(1, branch.getMasterDataCompanyNumber());
		// For the branch, address data counts as shared together with customer data.
		assertTrue(branch.isSlaveData(DataType.ADRE));
		assertTrue(branch.isSlaveData(DataType.CUSTOMER));
		assertFalse(branch.isSlaveData(DataType.VEHICLE));
		assertTrue(dms.getCompanyJointlyDataForCompany(1).isMasterData(DataType.CUSTOMER));

		// Company 2 takes customers from company 1, so both companies use the same customer data.
		assertEquals(Set.of(1, 2), dms.getCompaniesUsingSameDataAs(2, DataType.CUSTOMER));
		// Vehicles are not shared, so company 2 stands alone here.
		assertEquals(Set.of(2), dms.getCompaniesUsingSameDataAs(2, DataType.VEHICLE));
	}
}
