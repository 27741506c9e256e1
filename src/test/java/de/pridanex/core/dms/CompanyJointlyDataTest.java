package de.pridanex.core.dms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CompanyJointlyDataTest {

	@Test
	void sharedAddressFileMakesCustomersSlaveData() {
		CompanyJointlyData data = CompanyJointlyData.parseConfig(2, new JSONObject().put("verweisAufFirma", 1).put("gemeinsameAdre", true));
		assertEquals(1, data.getMasterDataCompanyNumber());
		assertTrue(data.isSlaveData(DataType.ADRE));
		assertTrue(data.isSlaveData(DataType.CUSTOMER));
		assertFalse(data.isSlaveData(DataType.VEHICLE));
	}

	@Test
	void companyWithoutReferenceOwnsAllData() {
		CompanyJointlyData data = CompanyJointlyData.parseConfig(1, null);
		assertEquals(0, data.getMasterDataCompanyNumber());
		assertTrue(data.isMasterData(DataType.CUSTOMER));
		// Eine Änderung der Konfiguration muss als Änderung erkannt werden
		assertNotEquals(data, CompanyJointlyData.parseConfig(1, new JSONObject().put("verweisAufFirma", 3).put("gemeinsameTexte", true)));
		assertEquals(data, CompanyJointlyData.parseConfig(1, null));
	}
}
