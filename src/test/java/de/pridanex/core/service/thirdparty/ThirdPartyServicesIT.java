/*
 * Integration tests on the shared TestServer for four services that startServices starts with
 * company 1 settings: M102 with cargate keys, M113 with netconnection keys, M112 with wps-classic
 * and M109 with fsales. The DMS data gets two addresses and three vehicles. The cron jobs run
 * synchronously with no context, and their output is read from the FTP transfer folder or the DMS
 * interface folder. fsales is queried over SOAP, and one test sends a configuration change through
 * the core generic call.
 */
package de.pridanex.core.service.thirdparty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.core.ServerContext;
import de.pridanex.core.TestServer;
import de.pridanex.core.service.thirdparty.dotzilla.ImportCronJob;
import de.pridanex.core.service.thirdparty.hrf.ExportCronJob;
import de.pridanex.core.service.thirdparty.netconnection.NetConnectionCronJob;
import de.bravania.shared.service.ServiceGlobals;
import de.renvofen.commons.crypt.Crypter;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.dms.DmsLayout;

/**
 * CarGate, Netconnection, HRF und fsales auf dem Server der Test-JVM ({@link TestServer}): die Dienste gestartet und für
 * Firma 1 eingestellt wie von einem Benutzer, die Cronjobs über ihre Job-Klasse gegen den FTP-Stand-in und den DMS-Mirror,
 * fsales über seinen Webservice auf dem HTTP-Port des Servers.
 */
class ThirdPartyServicesIT {

	private static ServerContext server;

	@BeforeAll
	static void startServices() throws Exception {
		server = TestServer.get();
		// Das Passwort wie vom Konfigurationsprogramm verschlüsselt; exportiert wird in der aktuellen Stunde
		String password = Crypter.encrypt("geheim".getBytes(StandardCharsets.UTF_8), ServiceGlobals.PSK);
		// Export hours are the current hour and the next one, taken modulo 24, so a run near the
		// turn of the hour still falls inside; at 23:40 the value is 23,0.
		int hour = LocalTime.now().getHour();
		TestServer.startService("M102", "company[1].cargate.enabled=true\ncompany[1].cargate.host=127.0.0.1\ncompany[1].cargate.customer-number=4711\n"
				+ "company[1].cargate.username=cargate\ncompany[1].cargate.password=" + password + "\ncompany[1].export-hours=" + hour + "," + (hour + 1) % 24 + "\n");
		TestServer.startService("M113", "company[1].netconnection.enabled=true\ncompany[1].netconnection.ftp.username=nc4711\n"
				+ "company[1].netconnection.ftp.password=geheim\n");
		TestServer.startService("M112", "company[1].wps-classic.enabled=true\n");
		TestServer.startService("M109", "company[1].fsales.enabled=true\n");
		// Customer 10002 has ADRE-KENNUNG 9, and the HRF test expects only customer 10001 in its
		// export.
		DmsLayout.records(TestServer.dmsData(), "adre-1", "ADRE-NR=10001\tADRE-ID=1\tADRE-KENNUNG=1\tADRE-NAME1=Muster\tADRE-NAME2=Max\tADRE-ORT=Hamburg",
				"ADRE-NR=10002\tADRE-ID=2\tADRE-KENNUNG=9\tADRE-NAME1=Gesperrt\tADRE-ORT=Kiel");
		// Vehicle 501 is for sale with NETCON J, 502 is for sale with NETCON N, and 503 has
		// storage type N with no customer. CarGate and fsales are expected to show 501 and 502,
		// NetConnection only 501, and nothing shows 503.
		DmsLayout.records(TestServer.dmsData(), "kfzs-1",
				"KFZS-UID=501\tKFZS-KDNR=10001\tKFZS-LAGERART=K\tKFZS-FAHRGEST=WF0AXXGCDA1234567\tKFZS-MARKE=Ford\tKFZS-MODELL=Kuga\tKFZS-TACHO=45210"
						+ "\tKFZS-PREIS=28900\tKFZS-NETCON=J\tKFZS-VERKAUF=J",
				"KFZS-UID=502\tKFZS-KDNR=10002\tKFZS-LAGERART=K\tKFZS-FAHRGEST=WF0XXXGCDX7654321\tKFZS-MARKE=Ford\tKFZS-MODELL=Focus\tKFZS-PREIS=19900"
						+ "\tKFZS-NETCON=N\tKFZS-VERKAUF=J",
				"KFZS-UID=503\tKFZS-LAGERART=N\tKFZS-FAHRGEST=WF0NEU0000000001\tKFZS-MARKE=Ford\tKFZS-MODELL=Puma");
	}

	private static List<String> ftp(String name) throws Exception {
		// Uploads from the services are expected as files under transfer/ftp in the test server
		// folder.
		return Files.readAllLines(TestServer.dir().resolve("transfer/ftp").resolve(name));
	}

	@Test
	void cargateUploadsTheVehiclesForSale() throws Exception {
		new ImportCronJob().execute(null);

		// Expected format: a header line, then one line per vehicle with every value in double
		// quotes and separated by semicolons.
		assertEquals(List.of("UID;FAHRGEST;MARKE;MODELL;PREIS", "\"501\";\"WF0AXXGCDA1234567\";\"Ford\";\"Kuga\";\"28900\"",
				"\"502\";\"WF0XXXGCDX7654321\";\"Ford\";\"Focus\";\"19900\""), ftp("4711.csv"));
	}

	@Test
	void cargateRefusesAnEnabledCompanyWithoutCredentials() throws Exception {
		Path config = TestServer.dir().resolve("repo/services/M102/service.config");
		String before = Files.readString(config);
		// The change keeps the stored config and adds company 2 as enabled without a customer
		// number, username or password.
		JSONObject result = TestServer.generic("core", "setConfiguration", new JSONObject().put("serviceId", "M102").put("version", 1)
				.put("config", before + "\ncompany[2].cargate.enabled=true\n"));

		List<String> refused = new ArrayList<>();
		for (Object entry : result.getJSONArray("resultEntries")) {
			// Entries with a negative result are the refused keys; they are sorted before
			// comparing because their order is not fixed.
			if (((JSONObject) entry).getInt("result") < 0) {
				refused.add(((JSONObject) entry).getString("key"));
			}
		}
		assertEquals(List.of("company[2].cargate.customer-number", "company[2].cargate.password", "company[2].cargate.username"), refused.stream().sorted().toList());
		// The stored config must be unchanged, so a refused change is not written at all.
		assertEquals(before, Files.readString(config));
	}

	@Test
	void netconnectionUploadsTheReleasedVehicles() throws Exception {
		new NetConnectionCronJob().execute(null);

		assertEquals(List.of("UID;FAHRGEST;MARKE;MODELL;PREIS", "\"501\";\"WF0AXXGCDA1234567\";\"Ford\";\"Kuga\";\"28900\""), ftp("netconnection.csv"));
	}

	@Test
	void hrfExportsTheCustomerVehiclesOfUnblockedCustomers() throws Exception {
		new ExportCronJob().execute(null);

		Path wps = server.getDmsEngine().getTransferInterfacesPath(1).resolve("hrf/wps.csv");
		List<String> lines = Files.readAllLines(wps);
		// Two lines means a header plus customer 10001 only.
		assertEquals(2, lines.size(), lines.toString());
		// The customer fields come first, then VIN, make, model and the mileage 45210 from
		// KFZS-TACHO.
		assertTrue(lines.get(1).startsWith("10001;Muster;Max;") && lines.get(1).contains(";WF0AXXGCDA1234567;Ford;Kuga;45210;"), lines.get(1));
	}

	private static HttpResponse<String> getVehicles(int firma) throws Exception {
		// Only the operation element is in the fsales namespace; firma is sent unqualified.
		return TestServer.soap("/fsales", "<f:getVehicles xmlns:f=\"http://fsales.fmade.thirdparty.service.core.pridanex.de/\"><firma>" + firma
				+ "</firma></f:getVehicles>");
	}

	@Test
	void fsalesAnswersTheCustomerVehiclesOfAnEnabledCompanyOnly() throws Exception {
		HttpResponse<String> enabled = getVehicles(1), other = getVehicles(2);

		assertEquals(200, enabled.statusCode(), enabled.body());
		assertTrue(enabled.body().contains("<vin>WF0AXXGCDA1234567</vin>") && enabled.body().contains("<vin>WF0XXXGCDX7654321</vin>")
				&& !enabled.body().contains("WF0NEU0000000001"), enabled.body());
		// Company 2 is not enabled for fsales, so the call is expected to fail with status 500 and
		// a message naming that company.
		assertEquals(500, other.statusCode());
		assertTrue(other.body().contains("fsales ist für Firma 2 nicht freigeschaltet"), other.body());
	}
}
