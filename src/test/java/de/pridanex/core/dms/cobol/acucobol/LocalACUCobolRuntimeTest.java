/*
 * Runs DMS programs through a LocalACUCobolRuntime on a generated ACU installation whose data
 * directory holds ppmo and ppve records. It checks a plain program call, a generic request, and
 * the status returned for an unknown program.
 */
package de.pridanex.core.dms.cobol.acucobol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.core.dms.cobol.CobolString;
import de.lanvotix.generic.GenericRequest;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.dms.DmsLayout;

class LocalACUCobolRuntimeTest {

	@TempDir
	Path dir;

	@Test
	void programsRunThroughWrun32AndReturnTheirValues() throws Exception {
		Path dms = DmsLayout.acu(dir.resolve("kfz"), 7, 33, 0, 0, 0, 1);
		DmsLayout.records(dms.resolve("daten"), "ppmo", "PPMO-FIRMA=1\tPPMO-ANW1=Autohaus A", "PPMO-FIRMA=2\tPPMO-ANW1=Filiale B");
		DmsLayout.records(dms.resolve("daten"), "ppve", "PPVE-FIRMA=2\tPPVE-AUS-FIRMA=1\tPPVE-GEMEINSAM=jn");
		LocalACUCobolRuntime runtime = new LocalACUCobolRuntime(dms, dms.resolve("wrun32.exe"), 1);

		// A 500-character buffer that the program fills. callProgram returns the status, "0" on
		// success, and the company list comes back as number=name; pairs in record order.
		CobolString firmen = new CobolString(500, "");
		assertEquals("0", runtime.callProgram("001firm.cob", firmen));
		assertEquals("1=Autohaus A;2=Filiale B;", firmen.getValue());

		GenericRequest request = new GenericRequest("Grundeinstellung::Firma", "getGemeinsameDaten");
		// Company 2 has a ppve record that points at company 1. The response therefore reports 1
		// as the reference, with shared customer data but not shared vehicle data.
		request.put("firma", 2);
		JSONObject response = runtime.genericRequest(request).getResponse();
		assertEquals(1, response.getInt("verweisAufFirma"));
		assertTrue(response.getBoolean("gemeinsameKundenDaten"));
		assertFalse(response.getBoolean("gemeinsameFahrzeugDaten"));

		// Ein unbekanntes Programm endet mit einem Fehlerstatus
		assertFalse("0".equals(runtime.callProgram("gibtsnicht.cob")));
	}
}
