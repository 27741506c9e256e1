/*
 * Integration tests that run the scheduled jobs and client requests of services M015, M017, M019
 * and M035 on the test JVM's server against canned endpoint answers, an SFTP folder tree and DMS
 * record files. startServices starts the four services once with company 1 settings and seeds part
 * records. Each test then triggers one path: a job through execute(null), a generic request, the
 * socket protocol or a SOAP call. It then checks the outgoing requests recorded by received, the
 * DMS records returned by records and the files left in the transfer folders. Tests share the
 * static server and the seeded DMS data, so most record checks use anyMatch rather than exact
 * contents.
 */
package de.pridanex.core.service.manufacturer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static de.pridanex.core.TestServer.answer;
import static de.pridanex.core.TestServer.received;
import static de.pridanex.core.TestServer.records;

import de.pridanex.core.ServerContext;
import de.pridanex.core.TestServer;
import de.pridanex.core.client.TestLogins;
import de.pridanex.core.service.manufacturer.hyundai.dih.masterdata.MasterDataCronJob;
import de.pridanex.core.service.manufacturer.kia.iris.IrisExportJob;
import de.pridanex.core.service.manufacturer.kia.iris.IrisImportJob;
import de.pridanex.core.service.manufacturer.seat.autopart.ImportCronJob;
import de.pridanex.core.service.manufacturer.seat.dsmaria.CronJob;
import de.lanvotix.generic.GenericRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.dms.DmsLayout;

/**
 * Hyundai DIH und WA, JLR VTAB, Kia Iris und die Seat-Schnittstellen (Datentransfer, Autopart, DSMARIA) auf dem Server der Test-JVM ({@link TestServer}) gegen
 * die Stand-ins der Hersteller-Endpunkte und der SFTP-Server: die Dienste gestartet und für Firma 1 eingestellt wie
 * von einem Benutzer, Cronjobs über ihre Job-Klasse, die Client-Anfragen an VTAB mit einer Anmeldung, die der Test
 * selbst anlegt (hinter der Lizenzprüfung).
 */
class ManufacturerJobsIT {

	/**
	 * Shared by all tests and set once in startServices; the tests use it for engine paths and
	 * service configuration.
	 */
	private static ServerContext server;

	@BeforeAll
	static void startServices() throws Exception {
		// Starts services only while server is still unset, so a repeated @BeforeAll in the same
		// JVM reuses the running services instead of starting them twice.
		if (server == null) {
			server = TestServer.get();
			// Seeds teil-1 with two parts. The first has TEIL-HC=KI and today's change date, which
			// matches the hc setting of M019 and is the part the stock export must contain. The
			// second has TEIL-MARKE=SEAT and TEIL-VERBRAUCH=5, which the data-transfer test
			// expects back as the line "1K0615301AA;5".
			DmsLayout.records(TestServer.dmsData(), "teil-1", "TEIL-NR=0K2N133300\tTEIL-HC=KI\tTEIL-BEZ=Bremsscheibe\tTEIL-BESTAND=4\tTEIL-AENDAT="
					+ LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE), "TEIL-NR=1K0615301AA\tTEIL-MARKE=SEAT\tTEIL-BESTAND=3\tTEIL-VERBRAUCH=5");
			// Company 1 settings of M015: DIH and WA enabled. The sender code is checked in the
			// DIH request. C12345 is the dealer id the WA SOAP test finds enabled, in contrast to
			// C99999.
			TestServer.startService("M015", "company[1].dih.enabled=true\ncompany[1].dih.sender-code=D12345\ncompany[1].dih.authorization-key=geheim\n"
					+ "company[1].dealer-id=C12345\ncompany[1].wa.enabled=true\n");
			// The token configured here is what the VTAB test expects after "Bearer" in the
			// outgoing request.
			TestServer.startService("M017", "company[1].vtab.enabled=true\ncompany[1].vtab.token=TOKEN-4711\n");
			// dealer-number 1234 is expected as customerNumber in the stock export, and hc=KI
			// selects the seeded KI part.
			TestServer.startService("M019", "company[1].myconnect.iris.enabled=true\ncompany[1].myconnect.iris.sftp-username=kia1234\n"
					+ "company[1].myconnect.iris.sftp-password=geheim\ncompany[1].dealer-number=1234\ncompany[1].hc=KI\n");
			// Enables autopart, dsmaria and the SFTP data transfer for company 1. The SFTP login
			// set here is absent from the users.properties written by the refusal test, which is
			// what makes that login fail.
			TestServer.startService("M035", "company[1].countrycode=ES\ncompany[1].partnercode=12345\ncompany[1].autopart.enable=true\ncompany[1].dsmaria.enable=true\n"
					+ "company[1].datatransfer.enable=true\ncompany[1].datatransfer.wan-type=INTERNET\ncompany[1].datatransfer.sftp.login=seat12345\n"
					+ "company[1].datatransfer.sftp.password=geheim\ncompany[1].datatransfer.transfertime-from=05:00\ncompany[1].datatransfer.transfertime-to=05:30\n");
		}
	}

	/** Ein Ordner des SFTP-Stand-ins, wie ihn TestServer für die Dienste anlegt */
	private static Path sftp(String path) {
		// Tests drop incoming files here and read uploads back from here.
		return TestServer.dir().resolve("transfer/sftp").resolve(path);
	}

	/**
	 * Sorting the names makes list assertions independent of directory order; the
	 * try-with-resources closes the directory stream that Files.list keeps open.
	 */
	private static List<String> list(Path dir) throws Exception {
		try (Stream<Path> files = Files.list(dir)) {
			return files.map(f -> f.getFileName().toString()).sorted().toList();
		}
	}

	/**
	 * The canned SOAP reply is a completed PartsMaster with one part, four price entries and a
	 * pricing group; the job turns it into one fixed-width line of the HYTEILE file.
	 */
	@Test
	void hyundaiDihPartsMasterWritesTheHyteileFile() throws Exception {
		answer("ws/HKIntegration", "DIHMessage.xml", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
				+ "<t:DIHMessageResponse xmlns:t=\"http://dih.hyundai.com/ws/transport\" xmlns:d=\"http://dih.hyundai.com/DIH/2017\"><t:Content>"
				+ "<d:ResponseArea><d:TrxnResultCode>completed</d:TrxnResultCode></d:ResponseArea><d:DataArea><d:PartsMaster><d:PartsDocumentLine>"
				+ "<d:PartsCharacteristic><d:PartNumber>0K2N133300</d:PartNumber><d:PartDescriptionLocal>Bremsscheibe</d:PartDescriptionLocal>"
				+ "<d:PartDescriptionGlobal>DISC-FRONT BRAKE</d:PartDescriptionGlobal><d:PackageQuantity>1</d:PackageQuantity>"
				+ "<d:Price><d:PriceCode>RETAIL</d:PriceCode><d:Currency>EUR</d:Currency><d:PriceAmount>89.90</d:PriceAmount></d:Price>"
				+ "<d:Price><d:PriceCode>VOR</d:PriceCode><d:PriceRate>0.05</d:PriceRate></d:Price><d:Price><d:PriceCode>DAILY</d:PriceCode><d:PriceRate>0.02</d:PriceRate></d:Price>"
				+ "<d:Price><d:PriceCode>STOCK</d:PriceCode><d:PriceRate>0.10</d:PriceRate></d:Price></d:PartsCharacteristic>"
				+ "<d:PartPricingGroup><d:DiscountGroup>12</d:DiscountGroup><d:SK51Group>A1</d:SK51Group></d:PartPricingGroup>"
				+ "</d:PartsDocumentLine></d:PartsMaster></d:DataArea></t:Content></t:DIHMessageResponse></s:Body></s:Envelope>");

		// execute(null) runs the job directly, without a scheduler context.
		new MasterDataCronJob().execute(null);

		// The request must ask for DATE and carry the sender code configured for company 1.
		assertTrue(received("DIHMessage").stream().anyMatch(r -> r.contains("<RequestMessage1>DATE</RequestMessage1>") && r.contains("<SenderCode>D12345</SenderCode>")));
		// The file name carries today's date in BASIC_ISO_DATE form (yyyyMMdd), so the test finds
		// only the file written by this run.
		Path hyteile = server.getDmsEngine().getTransferInterfacesPath(1).resolve("hyundai/dih/PartsMaster")
				.resolve("HYTEILE_" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + ".txt");
		String record = Files.readString(hyteile, StandardCharsets.ISO_8859_1);
		// The prefix holds the part number, the local and global descriptions and the currency
		// from the reply, each padded to a fixed width. The full record is passed as the failure
		// message.
		assertTrue(record.startsWith("T10K2N133300          Bremsscheibe            DISC-FRONT BRAKE        EUR00000008990120502"), record);
		// After the run, today's date must be stored as masterdata-sync-date in the running M015
		// configuration for company 1.
		assertEquals(LocalDate.now().toString(), server.getServiceEngine().getDynamicServices().stream().filter(c -> "M015".equals(c.getServiceId()))
				.findFirst().orElseThrow().getConfiguration().getString(1, "company[{company}].dih.masterdata-sync-date"));
	}

	@Test
	void jlrVtabSendsClientRequestsAndHandsWebhooksToTheDms() throws Exception {
		answer("vtab_api/1.0", "POST.json", "{\"jsonrpc\":\"2.0\",\"id\":\"1\",\"result\":{\"bookingId\":\"B-77\"}}");
		// A login for company 1, employee 7, without CDS id, so the request goes through the
		// license check like a real client.
		var login = TestLogins.login(server, 1, 7, null);
		// The VTAB response hands back the JSON-RPC result of the canned reply, so bookingId comes
		// straight from it.
		JSONObject answer = server.getGenericMessageReceiverContext().fireGenericServerMessage(login.getClientSession(), login,
				GenericRequest.build("JLR::VTAB", "Booking.Create", new JSONObject().put("params", new JSONObject().put("customer", "10001")))).getResponse();
		assertEquals("B-77", answer.getJSONObject("result").getString("bookingId"));
		// The outgoing JSON-RPC call must carry the configured token and the client's method name.
		assertTrue(received("vtab_api").stream().anyMatch(r -> r.contains("Bearer TOKEN-4711") && r.contains("\"method\":\"Booking.Create\"")));

		// The webhook arrives as a server-side generic call with the company number and the raw
		// JSON-RPC request. Its method name is echoed under "methode" and written to vtab-1 as
		// VTAB-METHODE.
		JSONObject webhook = TestServer.generic("JLR::VTAB", "Webhook", new JSONObject().put("firma", 1)
				.put("vtab-request", new JSONObject().put("jsonrpc", "2.0").put("id", "w-1").put("method", "WorkOrder.Update").put("params", new JSONObject().put("nr", 5))));
		assertEquals("WorkOrder.Update", webhook.getJSONObject("result").getString("methode"));
		assertTrue(records("vtab-1").stream().anyMatch(r -> r.contains("VTAB-METHODE=WorkOrder.Update")));
	}

	@Test
	void kiaIrisImportsDeliveryNotes() throws Exception {
		Path export = sftp("iris/export");
		// Two replies in the export folder: a D2 file and a C2 file. The D2 file must produce an
		// import record; both must end up in backup.
		Files.writeString(export.resolve("orderReply_D2_1234_20261211_1200_80004711.xml"), "<deliveryNote><delivery>80004711</delivery></deliveryNote>");
		Files.writeString(export.resolve("orderReply_C2_1234_20261211_1200_4711.xml"), "<orderConfirmation/>");

		new IrisImportJob().execute(null);

		assertTrue(records("impp-1").stream().anyMatch(r -> r.contains("IMPP-ART=IRIS-KI\tIMPP-DATEI=orderReply_D2_1234_20261211_1200_80004711.xml")));
		// Both names are expected in sorted order, which list already returns.
		assertEquals(List.of("orderReply_C2_1234_20261211_1200_4711.xml", "orderReply_D2_1234_20261211_1200_80004711.xml"), list(export.resolve("backup")));
	}

	@Test
	void kiaIrisExportUploadsTheStockToTheStandInsFolders() throws Exception {
		Path upload = sftp("iris/import");
		new IrisExportJob().execute(null);
		// Exactly two files must be uploaded; with sorted names, the first is the stock file
		// checked below.
		List<String> uploaded = list(upload);
		assertEquals(2, uploaded.size(), uploaded.toString());
		String stock = Files.readString(upload.resolve(uploaded.get(0)));
		assertTrue(stock.contains("<partNumber>0K2N133300</partNumber>") && stock.contains("<customerNumber>1234</customerNumber>"), stock);
	}

	/** "start transfer" im Protokoll SeatTransfer auf dem Socket-Port, die Antworten bis zum Ende der Verbindung */
	private static List<String> seatTransfer() throws Exception {
		List<String> answers = new ArrayList<>();
		// The port comes from the server setting socket.server.port. autoFlush on the PrintWriter
		// sends each println at once; without it the commands would sit in the buffer and the
		// server would never answer.
		try (Socket socket = new Socket("127.0.0.1", Integer.parseInt(TestServer.setting("socket.server.port"))); PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
			out.println("enter SeatTransfer");
			out.println("start transfer");
			// readLine returns null only when the server closes the connection, so the loop ends
			// with the transfer and collects every reply line.
			for (String line; (line = in.readLine()) != null;) {
				answers.add(line);
			}
		}
		return answers;
	}

	@Test
	void seatDataTransferRefusedByTheSftpServerGivesNoOk() throws Exception {
		// Only another user is allowed on the SFTP server, so the login fails. The replies stop
		// after the start line, with no success line.
		Path users = Files.writeString(TestServer.dir().resolve("transfer/users.properties"), "anderer=geheim\n");
		try {
			assertEquals(List.of("+OK SeatTransfer entered", "Starte Transfer SeatTransfer Firma 1"), seatTransfer());
		} finally {
			// The file is removed even if the assertion fails; otherwise the later transfer test
			// could not log in.
			Files.delete(users);
		}
	}

	@Test
	void seatDataTransferSendsAndImportsOverSftp() throws Exception {
		// A price file waiting in "in" must be imported with one record and removed. "out" must
		// get exactly one file with the SEAT part and its consumption of 5.
		Files.writeString(sftp("in").resolve("SEAT_PREISE.txt"), "PTPREISS;1K0615301AA;45.10\n");
		List<String> answers = seatTransfer();
		// The last reply line decides success; all replies are the failure message.
		assertEquals("+OK Ausfuehrung erfolgreich abgeschlossen", answers.get(answers.size() - 1), answers.toString());
		List<String> sent = list(sftp("out"));
		assertEquals(1, sent.size());
		assertEquals("1K0615301AA;5", Files.readString(sftp("out").resolve(sent.get(0))).strip());
		assertEquals(List.of(), list(sftp("in")));
		assertTrue(records("impp-1").stream().anyMatch(r -> r.contains("IMPP-ART=SEATSFTP\tIMPP-DATEI=SEAT_PREISE.txt\tIMPP-SAETZE=1")));
	}

	@Test
	void seatAutopartImportsTheReceivedFiles() throws Exception {
		// Autopart reads the files under dmsData/seat/iaxd/in. The file with two lines must give
		// IMPP-SAETZE=2 under PTPREISS, and the one with one line must give IMPP-SAETZE=1 under
		// PTZUGSS. Afterwards both files must be in backup.
		Path in = Files.createDirectories(TestServer.dmsData().resolve("seat/iaxd/in"));
		Files.writeString(in.resolve("DEU.PTPREISS.0007"), "T1;0K2N133300;89.90\nT1;1K0615301AA;45.10\n");
		Files.writeString(in.resolve("DEU.PTZUGSS.ESS12345.0002"), "Z;4711;2\n");

		new ImportCronJob().execute(null);

		assertTrue(records("impp-1").stream().anyMatch(r -> r.contains("IMPP-ART=AUTOPART\tIMPP-DATEI=PTPREISS\tIMPP-SAETZE=2")));
		assertTrue(records("impp-1").stream().anyMatch(r -> r.contains("IMPP-ART=AUTOPART\tIMPP-DATEI=PTZUGSS\tIMPP-SAETZE=1")));
		assertEquals(List.of("DEU.PTPREISS.0007", "DEU.PTZUGSS.ESS12345.0002"), list(in.resolve("backup")));
	}

	@Test
	void seatDsmariaSendsTheSeatVehiclesOverIaxd() throws Exception {
		// Two vehicles, only one of brand SEAT; only that one may appear in the file, as VIN,
		// model and first registration separated by ";".
		DmsLayout.records(TestServer.dmsData(), "kfzs-1", "KFZS-UID=601\tKFZS-MARKE=SEAT\tKFZS-FAHRGEST=VSSZZZKJZPR012345\tKFZS-MODELL=Ibiza\tKFZS-ERSTZUL=20240315",
				"KFZS-UID=602\tKFZS-MARKE=Ford\tKFZS-FAHRGEST=WF0AXXGCDA1234567\tKFZS-MODELL=Kuga");

		new CronJob().execute(null);

		Path out = TestServer.dmsData().resolve("seat/iaxd/out");
		// Filtering by the DSMARIA prefix ignores other files that runs of other jobs leave in
		// "out"; the failure message lists the whole folder.
		List<String> sent = list(out).stream().filter(f -> f.startsWith("DEU.DSMARIA.ESS12345.")).toList();
		assertEquals(1, sent.size(), list(out).toString());
		assertEquals("VSSZZZKJZPR012345;Ibiza;20240315\n", Files.readString(out.resolve(sent.get(0)), StandardCharsets.ISO_8859_1));
	}

	/**
	 * Sends GetCustomerVehicles to the WA SOAP endpoint with the given dealer id and VIN, and
	 * returns the response body as text.
	 */
	private static String getCustomerVehicles(String dealerId, String vin) throws Exception {
		return TestServer.soap("/hyundai/wa/CustomerVehicle", "<w:GetCustomerVehicles xmlns:w=\"http://wa.hyundai.manufacturer.service.core.pridanex.de/\">"
				+ "<UserName>WA_USERNAME_PLACEHOLDER</UserName><Password>WA_PASSWORD_PLACEHOLDER</Password><DealerID>" + dealerId + "</DealerID><VIN>" + vin
				+ "</VIN></w:GetCustomerVehicles>").body();
	}

	@Test
	void hyundaiWaFindsTheCustomerVehicleOfAnEnabledDealer() throws Exception {
		// Seeds the manufacturer HY, customer 10001 and a HY vehicle of that customer, so the
		// enabled dealer's lookup by VIN finds one record with the customer's name.
		DmsLayout.records(TestServer.dmsData(), "herst-1", "HERST-CODE=HY\tHERST-KENNUNG=HY\tHERST-BEREICH-WERKSTATT=2\tHERST-BEZ=Hyundai");
		DmsLayout.records(TestServer.dmsData(), "adre-1", "ADRE-NR=10001\tADRE-NAME=Muster\tADRE-VORNAME=Max\tADRE-ORT=Hamburg");
		DmsLayout.records(TestServer.dmsData(), "kfzs-1", "KFZS-UID=701\tKFZS-KDNR=10001\tKFZS-FAHRGEST=KMHK381GFPU012345\tKFZS-KENNZ=HH-WA 1\tKFZS-HC=HY\tKFZS-MODELL=Kona");

		String found = getCustomerVehicles("C12345", "KMHK381GFPU012345"), unknown = getCustomerVehicles("C99999", "KMHK381GFPU012345");

		assertTrue(found.contains("KMHK381GFPU012345") && found.contains("Muster") && found.contains("1 Datensätze gefunden"), found);
		// An unknown dealer id gets the not-enabled message and none of the customer data.
		assertTrue(unknown.contains("Die DealerID C99999 ist nicht freigeschaltet") && !unknown.contains("Muster"), unknown);
	}
}
