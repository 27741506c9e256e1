package de.pridanex.core.service.manufacturer.ford;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.api.client.LoginSession;
import de.pridanex.core.ServerContext;
import de.pridanex.core.TestServer;
import de.pridanex.core.client.TestLogins;
import de.pridanex.core.service.DynamicServiceContext;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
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

	private static final DateTimeFormatter YYYYMMDD = DateTimeFormatter.ofPattern("yyyyMMdd");

	private static ServerContext server;
	private static FordService ford;

	@BeforeAll
	static void startFord() throws Exception {
		server = TestServer.get();
		if (ford == null) {
			TestServer.generic("Core::Service", "startService", new JSONObject().put("serviceId", "M012"));
			StringBuilder config = new StringBuilder("wuerth-callcenter.enable=true\n");
			String[] dealers = { "DEU12345", "DEU67890" };
			for (int firma = 1; firma <= 2; firma++) {
				config.append("company[").append(firma).append("].dealer-number=").append(dealers[firma - 1]).append('\n');
				for (String sub : List.of("lds", "osb", "fsa", "goasis")) {
					config.append("company[").append(firma).append("].").append(sub).append(".enable=true\n");
				}
			}
			JSONObject result = TestServer.generic("core", "setConfiguration",
					new JSONObject().put("serviceId", "M012").put("version", 1).put("config", config.toString()));
			for (Object entry : result.optJSONArray("resultEntries", new JSONArray())) {
				assertTrue(((JSONObject) entry).getInt("result") >= 0, entry.toString());
			}
			for (DynamicServiceContext context : server.getServiceEngine().getDynamicServices()) {
				if ("M012".equals(context.getServiceId())) {
					ford = (FordService) context.getService();
				}
			}
		}
	}

	private static List<String> records(String file) throws Exception {
		Path path = TestServer.dmsData().resolve(file + ".dat");
		return Files.exists(path) ? Files.readAllLines(path, Charset.forName("cp1252")) : List.of();
	}

	static LoginSession login(int firma, int mitarbeiter, String cdsId) {
		return TestLogins.login(server, firma, mitarbeiter, cdsId);
	}

	/** Generische Anfrage eines angemeldeten Clients */
	static JSONObject clientRequest(LoginSession login, String service, String method, JSONObject params) throws GenericException {
		return server.getGenericMessageReceiverContext()
				.fireGenericServerMessage(login.getClientSession(), login, GenericRequest.build(service, method, params)).getResponse();
	}

	@Test
	void ldsImportiertDieDateienDerFirmenUndLaesstAbgelehnteLiegen() throws Exception {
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
		DmsLayout.records(TestServer.dmsData(), "auko-1", "AUKO-NR=501\tAUKO-KDNR=10001\tAUKO-KENNZ=B-AB 123\tAUKO-STATUS=A\tAUKO-AEN-DAT=" + heute
				+ "\tAUKO-AEN-UHR=10000000", "AUKO-NR=502\tAUKO-KDNR=10001\tAUKO-STATUS=O\tAUKO-AEN-DAT=" + heute + "\tAUKO-AEN-UHR=10000000");
		DmsLayout.records(TestServer.dmsData(), "kfzs-2", "KFZS-UID=7\tKFZS-FAHRGEST=WF0AXXGCDA1234567\tKFZS-KDNR=20002\tKFZS-MODELL=Kuga\tKFZS-AUSLIEFERUNG=" + heute);
		Path export = server.getDmsEngine().getTransferInterfacesPath().resolve("ford-wuerth-nachkontakt");

		// Ohne das Verzeichnis, das die Einstellung anlegt, meldet das DMS einen Fehler: der Zeitpunkt bleibt offen
		de.renvofen.commons.FileUtils.delete(export.resolve("verkauf").toFile());
		new WuerthCallcenterCronJob().execute(null);
		assertNull(ford.getSettings().getString(FordEnvironment.PARAM_WUERTH_CALLCENTER_LAST_EXECUTION));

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
		return zeit.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXX"));
	}

	@Test
	void osbBuchtFreieTermineUndStorniert() throws Exception {
		LocalDate montag = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY)).plusWeeks(1);
		DmsLayout.records(TestServer.dmsData(), "term-1", "TERM-NR=1\tTERM-DATUM=" + montag.format(YYYYMMDD) + "\tTERM-UHR=0900\tTERM-KDNR=10001");
		JSONObject anfrage = new JSONObject().put("site-code", "deu12345").put("ford-tracking-id", "trk-1").put("remote-host", "192.0.2.10");

		JSONObject frei = TestServer.generic("Ford::OSB", "getAvailability", new JSONObject(anfrage.toString()).put("appointmentType", "SERVICE")
				.put("startDateTime", osbZeit(montag.atTime(8, 0))).put("endDateTime", osbZeit(montag.atTime(12, 0))));
		assertEquals(List.of(montag.atTime(8, 0) + ":00", montag.atTime(10, 0) + ":00", montag.atTime(11, 0) + ":00"),
				frei.getJSONArray("availableSlots").toList().stream().map(s -> ((java.util.Map<?, ?>) s).get("start")).toList());

		String termin = new JSONObject().put("appointmentDate", osbZeit(montag.atTime(10, 0))).put("bookingReferenceNumber", "OSB-77").toString();
		JSONObject gebucht = TestServer.generic("Ford::OSB", "createAppointment", new JSONObject(anfrage.toString()).put("request", termin));
		assertEquals("2", gebucht.getString("appointmentsIdentifier"));
		// Dieselbe Stunde ist nun belegt: das DMS lehnt ab, der Server meldet OSB400
		GenericException belegt = assertThrows(GenericException.class,
				() -> TestServer.generic("Ford::OSB", "createAppointment", new JSONObject(anfrage.toString()).put("request", termin)));
		assertEquals("OSB400", belegt.getErrorCode().getCode());

		TestServer.generic("Ford::OSB", "cancelAppointment", new JSONObject(anfrage.toString()).put("appointmentsIdentifier", "2"));
		assertEquals(1, records("term-1").size());
	}

	@Test
	void fsaFragtDenZentralserverUndMeldetDasErgebnisDemDms() throws Exception {
		String vin = "WF0AXXGCDA1234567";
		Path central = TestServer.dir().resolve("central");
		Files.createDirectories(central.resolve("fsa"));
		Files.writeString(central.resolve("fsa").resolve(vin + ".txt"), "15B01;Bremsleitung prüfen\n16S22;Software aktualisieren\n");

		JSONObject antwort = clientRequest(login(1, 7, "JDOE1"), "Ford::FSA", "getFSA",
				new JSONObject().put("vin", vin).put("orderNr", 4711).put("writeToDMS", true));

		assertEquals(2, antwort.getJSONArray("fsaList").length(), antwort.toString());
		List<String> anfragen = Files.readAllLines(central.resolve("fsa.jsonl"));
		JSONObject gesendet = new JSONObject(anfragen.get(anfragen.size() - 1));
		assertEquals("JDOE1", gesendet.getString("userId"));
		assertEquals("12345", gesendet.getString("paCode"));
		assertTrue(records("fsa-1").stream()
				.anyMatch(r -> r.contains("FSA-AUFTRAG=4711") && r.contains("FSA-OK=J") && r.contains("15B01|Bremsleitung prüfen|16S22")));

		// Ohne CDS-ID im Mitarbeiterstamm keine Anfrage; das DMS erhält den Fehler zum Auftrag
		assertThrows(GenericException.class, () -> clientRequest(login(1, 8, null), "Ford::FSA", "getFSA",
				new JSONObject().put("vin", vin).put("orderNr", 4712).put("writeToDMS", true)));
		assertTrue(records("fsa-1").stream().anyMatch(r -> r.contains("FSA-AUFTRAG=4712") && r.contains("FSA-OK=N")));
		assertEquals(anfragen.size(), Files.readAllLines(central.resolve("fsa.jsonl")).size());
	}
}
