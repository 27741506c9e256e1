/*
 * Integration tests for the sub-services of service M012 on the test JVM's server, configured for
 * companies 1 and 2. startFord starts M012 once with a generated configuration and keeps the
 * running service instance, through which tests reach sub-service contexts and settings. Each test
 * registers canned endpoint answers with answer and triggers a job directly or sends a client
 * request under a login from TestLogins. It then checks the recorded requests, the DMS records,
 * the database tables and the files. push adds a polling step for the interfaces that send through
 * a queue in the background.
 */
package de.pridanex.core.service.manufacturer.ford;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static de.pridanex.core.TestServer.answer;
import static de.pridanex.core.TestServer.received;
import static de.pridanex.core.TestServer.records;

import de.pridanex.api.client.LoginSession;
import de.pridanex.core.ServerContext;
import de.pridanex.core.TestServer;
import de.pridanex.core.client.TestLogins;
import de.pridanex.core.service.DynamicServiceContext;
import de.pridanex.core.service.manufacturer.ford.xfi.XFIInterface;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.dms.DmsLayout;

/**
 * Die Jobs der Ford-Sub-Services auf dem Server der Test-JVM ({@link TestServer}): Ford (M012) gestartet und
 * eingestellt wie von einem Benutzer (Core::Service.startService, core.setConfiguration) für die Firmen 1 und 2.
 * Cronjobs laufen über ihre Job-Klasse, die vom Client ausgelösten Jobs mit einer Anmeldung, die der Test selbst
 * anlegt (hinter der Lizenzprüfung).
 */
class FordServiceIT {

	/**
	 * Date format of DMS date fields such as TERM-DATUM, and of today's date in the export lines.
	 */
	private static final DateTimeFormatter YYYYMMDD = DateTimeFormatter.ofPattern("yyyyMMdd");
	/**
	 * Namespace of the transport elements in the pulled and acknowledge envelopes.
	 */
	private static final String TRAN = "http://www.starstandards.org/webservices/2005/10/transport";

	private static ServerContext server;
	/**
	 * The running M012 service; tests read its settings and run its sub-service contexts directly.
	 */
	private static FordService ford;

	@BeforeAll
	static void startFord() throws Exception {
		server = TestServer.get();
		if (ford == null) {
			// Built only on the first run. One global line, then for each company a dealer number
			// and an enable line for each of the 12 sub-services, 27 lines in all. Example:
			// company 2 gets company[2].dealer-number=DEU67890 and company[2].lds.enable=true.
			StringBuilder config = new StringBuilder("wuerth-callcenter.enable=true\n");
			String[] dealers = { "DEU12345", "DEU67890" };
			for (int firma = 1; firma <= 2; firma++) {
				// firma counts from 1, the array index from 0.
				config.append("company[").append(firma).append("].dealer-number=").append(dealers[firma - 1]).append('\n');
				for (String sub : List.of("lds", "osb", "fsa", "goasis", "voi", "dcdshub", "ows", "vmi", "cu", "otc", "ro", "uvs")) {
					config.append("company[").append(firma).append("].").append(sub).append(".enable=true\n");
				}
			}
			TestServer.startService("M012", config.toString());
			// The service instance is looked up among the dynamic services after the start, by its
			// id.
			for (DynamicServiceContext context : server.getServiceEngine().getDynamicServices()) {
				if ("M012".equals(context.getServiceId())) {
					ford = (FordService) context.getService();
				}
			}
		}
	}

	/**
	 * cdsId may be null for an employee without CDS id; the FSA test relies on that to provoke the
	 * refusal.
	 */
	private static LoginSession login(int firma, int mitarbeiter, String cdsId) {
		return TestLogins.login(server, firma, mitarbeiter, cdsId);
	}

	/** Generische Anfrage eines angemeldeten Clients */
	private static JSONObject clientRequest(LoginSession login, String service, String method, JSONObject params) throws GenericException {
		// Sends the request through the generic message receiver with the login's client session,
		// as a client would. A refusal by the service surfaces as GenericException.
		return server.getGenericMessageReceiverContext()
				.fireGenericServerMessage(login.getClientSession(), login, GenericRequest.build(service, method, params)).getResponse();
	}

	private static String soap(String body) {
		return "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + body + "</s:Body></s:Envelope>";
	}

	/** Antwort auf eine STAR-PullMessage mit einem BOD als Inhalt */
	private static String pulled(String bod) {
		// Wraps a BOD into the content element of a PullMessageResponse, the reply shape the
		// pull-based jobs read.
		return soap("<tran:PullMessageResponse xmlns:tran=\"" + TRAN + "\"><tran:payload><tran:content id=\"Content0\">" + bod
				+ "</tran:content></tran:payload></tran:PullMessageResponse>");
	}

	/** Ford bestätigt jede STAR-ProcessMessage */
	private static void acknowledge() throws Exception {
		// Registers the reply to every ProcessMessage; push calls it before each transfer so the
		// queued send is acknowledged.
		answer("5027/StarTransport2", "ProcessMessage.xml", soap("<tran:ProcessMessageResponse xmlns:tran=\"" + TRAN
				+ "\"><tran:payload><Acknowledge xmlns=\"http://www.starstandard.org/STAR/5\"/></tran:payload></tran:ProcessMessageResponse>"));
	}

	private static int count(String sql) throws Exception {
		try (Connection c = server.getDatabaseEngine().getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
			// count(*) always yields one row, so a single next() reaches the value.
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void voiHoltDieAuftragsdatenUndSpieltSieInsDms() throws Exception {
		// The notification lists two order numbers; the ZIP below holds their order data in one
		// entry.
		answer("api/euoutbound/pullNotification", "POST.json", "{\"context\":[{\"orbitNumber\":\"ORB0001\"},{\"orbitNumber\":\"ORB0002\"}]}");
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("ford_DEU"));
			out.write("{\"orders\":[{\"orbitNumber\":\"ORB0001\",\"status\":\"BUILT\"},{\"orbitNumber\":\"ORB0002\"}]}".getBytes(StandardCharsets.UTF_8));
		}
		answer("api/euoutbound/newOrderStatusZip", "POST.zip", zip.toByteArray());

		// Runs for both companies: each must send a pull with its own site code and get a VOI
		// import record.
		new de.pridanex.core.service.manufacturer.ford.voi.VOICronJob().execute(null);

		List<String> pulls = received("pullNotification");
		assertTrue(pulls.stream().anyMatch(r -> r.contains("Bearer ") && r.contains("\"siteCode\":\"DEU12345\"")), pulls.toString());
		assertTrue(pulls.stream().anyMatch(r -> r.contains("\"siteCode\":\"DEU67890\"")));
		assertTrue(received("newOrderStatusZip").stream().anyMatch(r -> r.contains("ORB0002")));
		assertTrue(records("impp-1").stream().anyMatch(r -> r.contains("IMPP-ART=VOI")));
		assertTrue(records("impp-2").stream().anyMatch(r -> r.contains("IMPP-ART=VOI")));
		// At least two delivered rows and no undelivered one: every ford_voi row, including those
		// left by earlier runs on the shared database, must have a delivery time.
		assertTrue(count("SELECT count(*) FROM ford_voi WHERE dms_deliver_time IS NOT NULL") >= 2);
		assertEquals(0, count("SELECT count(*) FROM ford_voi WHERE dms_deliver_time IS NULL"));
	}

	@Test
	void dcdsHubLaedtDateienHerunterUndHoch() throws Exception {
		String api = "dcdshuboutb/api/v1/";
		// The plain list answer is empty; the FCJLX variant names one message with two chunks, C1
		// and C2.
		answer(api + "listFileId", "GET.json", "{\"downloadFileList\":[]}");
		answer(api + "listFileId", "GET-FCJLX.json", "{\"downloadFileList\":[{\"messageId\":\"MSG-1\",\"chunkNames\":[\"C1\",\"C2\"]}]}");
		answer(api + "downloadFile", "GET?messageId=MSG-1&chunkName=C1.txt", "FCJLX 20261201120000\nSATZ1\n");
		answer(api + "downloadFile", "GET?messageId=MSG-1&chunkName=C2.txt", "SATZ2\n");
		answer("dcdshubeu/api/v1/fileID", "GET.json", "{\"remoteFileId\":[\"RF-1\"]}");
		answer("dcdshubeu/api/v1/uploadFile", "POST.json", "{\"status\":\"OK\"}");
		answer("dcdshubeu/api/v1/commitFile", "POST.json", "{\"status\":\"COMMITTED\"}");
		Path dcdshub = server.getDmsEngine().getTransferInterfacesPath(1).resolve("ford/dcdshub");
		Path upload = Files.createDirectories(dcdshub.resolve("out")).resolve("R1EA_20261201120000.txt");
		Files.writeString(upload, "R1EA 20261201120000\nMELDUNG\n");

		TestServer.generic("Ford::DCDSHub", "startAllTransfer", new JSONObject());

		// The chunks are joined in order C1, C2 into in/FCJLX.txt, and company 2 receives the same
		// file.
		assertEquals("FCJLX 20261201120000\nSATZ1\nSATZ2\n", Files.readString(dcdshub.resolve("in/FCJLX.txt")));
		assertTrue(Files.exists(server.getDmsEngine().getTransferInterfacesPath(2).resolve("ford/dcdshub/in/FCJLX.txt")));
		// The out file must be gone after upload and commit. The dealercode header carries 12345,
		// the configured DEU12345 without its letters, like the paCode in the FSA test.
		assertFalse(Files.exists(upload));
		assertTrue(received("uploadFile").stream().anyMatch(r -> r.toLowerCase().contains("dealercode: 12345") && r.contains("MELDUNG")));
		assertTrue(received("commitFile").stream().anyMatch(r -> r.contains("originalFileName=R1EA_20261201120000.txt")));
	}

	@Test
	void owsUebermitteltReparaturauftraegeUndHoltDenAntragsstatus() throws Exception {
		answer("5027/StarTransport2", "PullMessage-WarrantyClaimStatus.xml",
				pulled("<ShowWarrantyClaimStatus xmlns=\"http://www.starstandard.org/STAR/5\"><ClaimID>C-1</ClaimID></ShowWarrantyClaimStatus>"));
		acknowledge();
		Path tmp = server.getDmsEngine().getTmpPath();
		// A ProcessRepairOrder file in the tmp path is accepted by pushRepairOrder; a file with a
		// different root element is refused with GenericException.
		Files.writeString(tmp.resolve("ows-1.xml"),
				"<ProcessRepairOrder xmlns=\"urn:ford/warrantyclaim/extended/repairorder/v1.0\"><RepairOrderID>RO-4711</RepairOrderID></ProcessRepairOrder>");
		clientRequest(login(1, 7, null), "Ford::OWS", "pushRepairOrder", new JSONObject().put("filename", "ows-1.xml"));
		// Keine Reparaturauftrag: der Dienst lehnt die Datei ab
		Files.writeString(tmp.resolve("ows-2.xml"), "<Invoice/>");
		assertThrows(GenericException.class, () -> clientRequest(login(1, 7, null), "Ford::OWS", "pushRepairOrder", new JSONObject().put("filename", "ows-2.xml")));

		// The cron run must send the pushed order for company 1 and pull claim status for company
		// 2. It must also write OWS import records for both companies and store the
		// last-claim-status date for company 1.
		new de.pridanex.core.service.manufacturer.ford.fordstar.ows.OWSRegularlyCronJob().execute(null);

		assertTrue(received("ProcessMessage").stream().anyMatch(r -> r.contains("RO-4711") && r.contains("DEU12345") && r.contains("Bearer ")));
		List<String> pulls = received("PullMessage");
		assertTrue(pulls.stream().anyMatch(r -> r.contains("WarrantyClaimStatus") && r.contains("DEU67890")), pulls.toString());
		assertTrue(records("impp-1").stream().anyMatch(r -> r.contains("IMPP-ART=OWS")));
		assertTrue(records("impp-2").stream().anyMatch(r -> r.contains("IMPP-ART=OWS")));
		assertTrue(ford.getSettings().getDate(1, FordEnvironment.PARAM_LAST_CLAIM_STATUS, null) != null);
	}

	@Test
	void vmiHoltDieRechnungenAusserSonntags() throws Exception {
		answer("5027/StarTransport2", "PullMessage-VehicleInitiativePaymentInvoice.xml",
				pulled("<ShowVehicleInitiativePaymentInvoice xmlns=\"http://www.starstandard.org/STAR/5\"><InvoiceID>V-1</InvoiceID></ShowVehicleInitiativePaymentInvoice>"));

		ford.getVmiContext().execute(null);

		// The job pulls invoices on every day but Sunday, so each assertion expects the pull and
		// the records only when today is a weekday; the test passes on either kind of day.
		boolean werktag = LocalDate.now().getDayOfWeek() != DayOfWeek.SUNDAY;
		assertEquals(werktag, received("PullMessage").stream().anyMatch(r -> r.contains("VehicleInitiativePaymentInvoice") && r.contains("DEU12345")));
		assertEquals(werktag, records("impp-1").stream().anyMatch(r -> r.contains("IMPP-ART=VMI")));
		assertEquals(werktag, records("impp-2").stream().anyMatch(r -> r.contains("IMPP-ART=VMI")));
	}

	/** Eine Kunden-Zeile der XFI-Exporte des DMS (34 Felder, Einwilligungen für Ford) */
	private static String kunde(String satzart, int kdnr, String name) {
		// Builds 34 fields joined by "|": the record type first, the customer number fifth, the
		// last name 29th. The rest are fixed consent flags, contact data and address.
		return String.join("|", satzart, "P", "", "", String.valueOf(kdnr), "J", "20240101", "20291231", "J", "20240101", "20291231", "030 / 12 34-56", "J",
				"J", "", "U", "U", "0171123456", "J", "J", "max@example.org", "J", "J", "Hauptstr. 1", "Berlin", "DEU", "10115", "Max", name, "", "Herr", "J",
				"J", "");
	}

	/**
	 * Übergibt einen Export des DMS wie ein Client und wartet, bis die Warteschlange ihn gesendet hat; liefert die bei
	 * den Hersteller-Endpunkten aufgezeichnete Anfrage.
	 */
	private static String push(XFIInterface xfi, String method, String export, String expected) throws Exception {
		acknowledge();
		// nanoTime makes each file name unique, so repeated pushes of one interface never
		// overwrite each other's export in the tmp path.
		String file = xfi.name() + "-" + System.nanoTime() + ".txt";
		Files.writeString(server.getDmsEngine().getTmpPath().resolve(file), export, StandardCharsets.ISO_8859_1);
		clientRequest(login(1, 7, null), "Ford::" + xfi.name(), method, new JSONObject().put("filename", file));
		// The interface name comes from the enum, and a row with status 9 is what the test waits
		// for.
		String sql = "SELECT count(*) FROM ford_xfi_transfer WHERE interface_name = '" + xfi.name() + "' AND status = 9";
		// Polls up to 60 times every 500 ms, about 30 seconds, because the queue sends in the
		// background after the client request returns.
		for (int i = 0; i < 60 && count(sql) == 0; i++) {
			Thread.sleep(500);
		}
		// Exactly one such row: each interface is pushed once per test run.
		assertEquals(1, count(sql));
		// Returns the first recorded ProcessMessage containing the expected element; orElseThrow
		// fails the test if none was sent.
		return received("ProcessMessage").stream().filter(r -> r.contains(expected)).findFirst().orElseThrow();
	}

	@Test
	void customerUpdateMeldetHalterUndFahrzeug() throws Exception {
		// Given the phone "030 / 12 34-56" in the export, the request must contain 030123456, with
		// spaces, slash and hyphen removed.
		String request = push(XFIInterface.CU, "pushCustomerUpdate", "HEADERCUST|N\n" + kunde("OWNER", 10001, "Muster") + "\nVIN|WF0AXXGCDA1234567\n",
				"ProcessCustomerInformation");
		// Die Telefonnummer geht ohne Formatierung an Ford
		assertTrue(request.contains("WF0AXXGCDA1234567") && request.contains("Muster") && request.contains("DEU12345") && request.contains(">030123456<"), request);
	}

	@Test
	void overTheCounterMeldetDieRechnung() throws Exception {
		// An OTC export: header, sold-to and ship-to customers, the seller and one parts line; the
		// invoice number and part description must reach the request.
		String request = push(XFIInterface.OTC, "pushOverTheCounter", String.join("\n", "HEADERPART|N|700001|5001|20261201|0|500|1900",
				kunde("SOLDTO", 10001, "Muster"), kunde("SHIPTO", 10001, "Muster"), "SOLDBY|ANN01||T|Thekenverkauf", "PARTOTC|Oelfilter|1S7G|6714|DA|2|1250|800"),
				"ProcessPartsInvoice");
		assertTrue(request.contains("700001") && request.contains("Oelfilter"), request);
	}

	@Test
	void repairOrderMeldetDenWerkstattauftrag() throws Exception {
		// An RO export with header, customer and one labor line; the order number and labor code
		// must reach the request.
		String request = push(XFIInterface.RO, "pushRepairOrder", String.join("\n", "HEADERRO|N|800001|6001|20261201|Inspektion||",
				kunde("CUSTOMER", 10001, "Muster"), "LABOR|1|1|C|AW100|Inspektion 30000|10|8900||W1"), "RepairOrderHeader");
		assertTrue(request.contains("6001") && request.contains("AW100"), request);
	}

	@Test
	void usedVehicleSalesMeldetDenVerkauf() throws Exception {
		// The first export with a valid VIN must be sent with a payloadManifest. The second
		// differs only by a VIN containing the letter I, and the client request for it is refused.
		String request = push(XFIInterface.UVS, "pushUsedVehicleSales", String.join("\n", "HEADERSALES|D|900001|20261201|U|VK01||LEASING",
				kunde("BUYER", 10001, "Muster"), "VEHSOLD|Kuga Titanium|WF0AXXGCDA7654321|12000|kilometer|GW"), "ProcessRetailDeliveryReporting");
		assertTrue(request.contains("WF0AXXGCDA7654321") && request.contains("payloadManifest"), request);
		// Eine VIN mit "I" ist ungültig: die Übergabe wird abgelehnt
		Files.writeString(server.getDmsEngine().getTmpPath().resolve("UVS-vin.txt"), String.join("\n", "HEADERSALES|D|900002|20261201|U|VK01||LEASING",
				kunde("BUYER", 10001, "Muster"), "VEHSOLD|Kuga Titanium|WF0AXXGCDI7654321|12000|kilometer|GW"), StandardCharsets.ISO_8859_1);
		assertThrows(GenericException.class,
				() -> clientRequest(login(1, 7, null), "Ford::UVS", "pushUsedVehicleSales", new JSONObject().put("filename", "UVS-vin.txt")));
	}

	@Test
	void ldsImportiertDieDateienDerFirmenUndLaesstAbgelehnteLiegen() throws Exception {
		// LDS files wait in the service work path under lds/<company>. Each accepted file is
		// imported with its line count and deleted; the file holding only an empty line is refused
		// by the DMS and kept for the next run.
		Path lds = ford.getServiceContext().getWorkPath().resolve("lds");
		Files.createDirectories(lds.resolve("1"));
		Files.createDirectories(lds.resolve("2"));
		Files.writeString(lds.resolve("1/LDS_0001.txt"), "WF0AXXGCDA1234567;Leasing A\nWF0AXXGCDA7654321;Leasing B\n");
		Files.writeString(lds.resolve("2/LDS_0002.txt"), "WF0AXXGCDA1111111;Leasing C\n");
		// Leer: das DMS lehnt sie ab, sie bleibt für den nächsten Lauf liegen
		Files.writeString(lds.resolve("1/LDS_0003.txt"), "\n");

		ford.getLdsContext().execute(null);

		assertFalse(Files.exists(lds.resolve("1/LDS_0001.txt")));
		assertFalse(Files.exists(lds.resolve("2/LDS_0002.txt")));
		assertTrue(Files.exists(lds.resolve("1/LDS_0003.txt")));
		assertTrue(records("impp-1").stream().anyMatch(r -> r.contains("IMPP-ART=LDS") && r.contains("IMPP-DATEI=LDS_0001.txt") && r.contains("IMPP-SAETZE=2")));
		assertTrue(records("impp-2").stream().anyMatch(r -> r.contains("IMPP-DATEI=LDS_0002.txt") && r.contains("IMPP-SAETZE=1")));
	}

	@Test
	void wuerthNachkontakteLandenImExportverzeichnis() throws Exception {
		String heute = LocalDate.now().format(YYYYMMDD);
		DmsLayout.records(TestServer.dmsData(), "adre-1", "ADRE-NR=10001\tADRE-NAME=Muster\tADRE-VORNAME=Max\tADRE-MOBIL=0171123456");
		// Two contacts of customer 10001 changed today: 501 with status A and a plate, 502 with
		// status O. Only 501 may appear in the service export.
		DmsLayout.records(TestServer.dmsData(), "auko-1", "AUKO-NR=501\tAUKO-KDNR=10001\tAUKO-KENNZ=B-AB 123\tAUKO-STATUS=A\tAUKO-AEN-DAT=" + heute
				+ "\tAUKO-AEN-UHR=10000000", "AUKO-NR=502\tAUKO-KDNR=10001\tAUKO-STATUS=O\tAUKO-AEN-DAT=" + heute + "\tAUKO-AEN-UHR=10000000");
		// A vehicle of company 2 delivered today must appear in the sales export with its VIN and
		// customer.
		DmsLayout.records(TestServer.dmsData(), "kfzs-2", "KFZS-UID=7\tKFZS-FAHRGEST=WF0AXXGCDA1234567\tKFZS-KDNR=20002\tKFZS-MODELL=Kuga\tKFZS-AUSLIEFERUNG=" + heute);
		Path export = server.getDmsEngine().getTransferInterfacesPath().resolve("ford-wuerth-nachkontakt");

		// Ohne das Verzeichnis, das die Einstellung anlegt, meldet das DMS einen Fehler: der Zeitpunkt bleibt offen
		de.renvofen.commons.FileUtils.delete(export.resolve("verkauf").toFile());
		new WuerthCallcenterCronJob().execute(null);
		assertNull(ford.getSettings().getString(FordEnvironment.PARAM_WUERTH_CALLCENTER_LAST_EXECUTION));

		// With the folder back, the second run writes both exports in cp1252 and stores the
		// execution time.
		Files.createDirectories(export.resolve("verkauf"));
		new WuerthCallcenterCronJob().execute(null);

		String service, verkauf;
		try (Stream<Path> s = Files.list(export.resolve("service")); Stream<Path> v = Files.list(export.resolve("verkauf"))) {
			service = Files.readString(s.findFirst().orElseThrow(), Charset.forName("cp1252"));
			verkauf = Files.readString(v.findFirst().orElseThrow(), Charset.forName("cp1252"));
		}
		assertTrue(service.contains("1;501;10001;Muster;Max;0171123456;B-AB 123;" + heute), service);
		assertFalse(service.contains(";502;"), service);
		assertTrue(verkauf.contains("2;WF0AXXGCDA1234567;20002;"), verkauf);
		assertTrue(ford.getSettings().getString(FordEnvironment.PARAM_WUERTH_CALLCENTER_LAST_EXECUTION) != null);
	}

	private static String osbZeit(LocalDateTime zeit) {
		// The XX pattern writes the zone offset without a colon, so 08:00 in a zone at UTC+1
		// becomes "...T08:00:00+0100".
		return zeit.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXX"));
	}

	@Test
	void osbBuchtFreieTermineUndStorniert() throws Exception {
		// next(MONDAY) plus one week always gives a Monday at least a week ahead, so the requested
		// slots never lie in the past.
		LocalDate montag = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY)).plusWeeks(1);
		// Appointment 1 at 09:00 occupies that hour, so the 08:00–12:00 query must return 08:00,
		// 10:00 and 11:00. The expected strings append ":00" because LocalDateTime.toString omits
		// zero seconds.
		DmsLayout.records(TestServer.dmsData(), "term-1", "TERM-NR=1\tTERM-DATUM=" + montag.format(YYYYMMDD) + "\tTERM-UHR=0900\tTERM-KDNR=10001");
		JSONObject anfrage = new JSONObject().put("site-code", "deu12345").put("ford-tracking-id", "trk-1").put("remote-host", "192.0.2.10");

		JSONObject frei = TestServer.generic("Ford::OSB", "getAvailability", new JSONObject(anfrage.toString()).put("appointmentType", "SERVICE")
				.put("startDateTime", osbZeit(montag.atTime(8, 0))).put("endDateTime", osbZeit(montag.atTime(12, 0))));
		assertEquals(List.of(montag.atTime(8, 0) + ":00", montag.atTime(10, 0) + ":00", montag.atTime(11, 0) + ":00"),
				frei.getJSONArray("availableSlots").toList().stream().map(s -> ((java.util.Map<?, ?>) s).get("start")).toList());

		String termin = new JSONObject().put("appointmentDate", osbZeit(montag.atTime(10, 0))).put("bookingReferenceNumber", "OSB-77").toString();
		JSONObject gebucht = TestServer.generic("Ford::OSB", "createAppointment", new JSONObject(anfrage.toString()).put("request", termin));
		// The new appointment is expected to get identifier 2, next to the seeded appointment 1.
		assertEquals("2", gebucht.getString("appointmentsIdentifier"));
		// Dieselbe Stunde ist nun belegt: das DMS lehnt ab, der Server meldet OSB400
		GenericException belegt = assertThrows(GenericException.class,
				() -> TestServer.generic("Ford::OSB", "createAppointment", new JSONObject(anfrage.toString()).put("request", termin)));
		// The second booking of the same hour must fail with error code OSB400.
		assertEquals("OSB400", belegt.getErrorCode().getCode());

		TestServer.generic("Ford::OSB", "cancelAppointment", new JSONObject(anfrage.toString()).put("appointmentsIdentifier", "2"));
		// After cancelling appointment 2, only the seeded appointment is left in term-1.
		assertEquals(1, records("term-1").size());
	}

	@Test
	void fsaFragtDenZentralserverUndMeldetDasErgebnisDemDms() throws Exception {
		String vin = "WF0AXXGCDA1234567";
		// The central server answers by VIN from central/fsa/<vin>.txt; each line is one campaign
		// code and text.
		Path central = TestServer.dir().resolve("central");
		Files.createDirectories(central.resolve("fsa"));
		Files.writeString(central.resolve("fsa").resolve(vin + ".txt"), "15B01;Bremsleitung prüfen\n16S22;Software aktualisieren\n");

		JSONObject antwort = clientRequest(login(1, 7, "JDOE1"), "Ford::FSA", "getFSA",
				new JSONObject().put("vin", vin).put("orderNr", 4711).put("writeToDMS", true));

		assertEquals(2, antwort.getJSONArray("fsaList").length(), antwort.toString());
		// Each request to the central server is appended as one JSON line to fsa.jsonl, so the
		// last line is this request, with the CDS id as userId and the dealer number without
		// letters as paCode.
		List<String> anfragen = Files.readAllLines(central.resolve("fsa.jsonl"));
		JSONObject gesendet = new JSONObject(anfragen.get(anfragen.size() - 1));
		assertEquals("JDOE1", gesendet.getString("userId"));
		assertEquals("12345", gesendet.getString("paCode"));
		// The DMS record for order 4711 must show success and the campaigns joined with "|".
		assertTrue(records("fsa-1").stream()
				.anyMatch(r -> r.contains("FSA-AUFTRAG=4711") && r.contains("FSA-OK=J") && r.contains("15B01|Bremsleitung prüfen|16S22")));

		// Ohne CDS-ID im Mitarbeiterstamm keine Anfrage; das DMS erhält den Fehler zum Auftrag
		assertThrows(GenericException.class, () -> clientRequest(login(1, 8, null), "Ford::FSA", "getFSA",
				new JSONObject().put("vin", vin).put("orderNr", 4712).put("writeToDMS", true)));
		// Employee 8 has no CDS id: the request fails and the DMS gets a failed record for order
		// 4712.
		assertTrue(records("fsa-1").stream().anyMatch(r -> r.contains("FSA-AUFTRAG=4712") && r.contains("FSA-OK=N")));
		// The line count of fsa.jsonl is unchanged, which proves no request went to the central
		// server.
		assertEquals(anfragen.size(), Files.readAllLines(central.resolve("fsa.jsonl")).size());
	}
}
