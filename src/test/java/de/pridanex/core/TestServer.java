package de.pridanex.core;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.renvofen.commons.FileUtils;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.central.CentralServer;
import standin.dms.DmsLayout;
import standin.manufacturer.ManufacturerServer;
import standin.signin.SignInServer;
import standin.sms.SmsGateway;
import standin.transfer.TransferServers;

/**
 * Der Server der Test-JVM der Ausführung "server" (Tests *IT, siehe pom): einmal gestartet wie vom Programm
 * ({@link ServerContext#start()}) auf dem Repository und Basisverzeichnis aus PRIDANEX_REPO/PRIDANEX_BASE, mit einer
 * neuen Datenbank des PostgreSQL dieses Rechners, der Stand-in-DMS-Installation mit den Firmen 1 und 2 und den
 * Stand-ins des Zentralservers, des SMS-Gateways, des Anmeldedienstes, der Hersteller-Endpunkte und der FTP- und SFTP-Server
 * (unter {@link #dir()}), dem DMS-Mirror und dem DEBUG-Servlet. Ohne
 * PRIDANEX_REPO (andere Ausführung) werden die Tests übersprungen.
 */
public final class TestServer {

	/**
	 * One server per JVM, shared by every test that calls get.
	 */
	private static ServerContext context;
	private static Path dms;

	private TestServer() {
	}

	/** Verzeichnis des Laufs (Repository, Basisverzeichnis, Stand-ins) */
	public static Path dir() {
		// The parent of the repository is the directory of the run; start deletes all of it.
		return Paths.get(System.getenv("PRIDANEX_REPO")).getParent();
	}

	/** Datenverzeichnis der Stand-in-DMS-Installation */
	public static Path dmsData() {
		return Paths.get(System.getenv("PRIDANEX_BASE")).resolve("cps/db/data/ctree/data");
	}

	public static synchronized ServerContext get() throws Exception {
		// Outside the "server" run the calling test is skipped, not failed.
		assumeTrue(System.getenv("PRIDANEX_REPO") != null, "nur in der Test-Ausführung \"server\"");
		// Started only once under the class lock; later calls reuse the same context.
		if (context == null) {
			context = start();
		}
		// Andere Tests dieser JVM können die Laufzeit des DMS auf ihre Installation umstellen
		System.setProperty("iscobol.root", dms.toString());
		return context;
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Order matters: DMS data, native library, database and the other local servers must exist
	 * before configuration.prop is written and the server starts.
	 */
	private static ServerContext start() throws Exception {
		Path repo = Paths.get(System.getenv("PRIDANEX_REPO")), base = Paths.get(System.getenv("PRIDANEX_BASE"));
		// Deleting the whole run directory removes the repository too, so it is created again
		// next.
		FileUtils.delete(dir().toFile());
		Files.createDirectories(repo);
		dms = DmsLayout.isCobol(base.resolve("cps"), 7, 33, 0, 0, 0, 1);
		// Records are tab-separated FIELD=value pairs; both companies carry customer number 1.
		DmsLayout.records(dmsData(), "ppmo", "PPMO-FIRMA=1\tPPMO-ANW1=Autohaus\tPPMO-HAUPTBETR=1\tPPMO-KDNR=1\tPPMO-AHEL=DEMO\tPPMO-MODULE=JJJJ",
				"PPMO-FIRMA=2\tPPMO-ANW1=Filiale\tPPMO-HAUPTBETR=1\tPPMO-KDNR=1");
		// Die Filiale bezieht die Kundendaten aus Firma 1
		DmsLayout.records(dmsData(), "ppve", "PPVE-FIRMA=1\tPPVE-AUS-FIRMA=1", "PPVE-FIRMA=2\tPPVE-AUS-FIRMA=1\tPPVE-GEMEINSAM=J");
		for (int firma = 1; firma <= 2; firma++) {
			DmsLayout.records(dmsData(), "verw-" + firma, "VERW-NR=1\tVERW-FNAME1A=Autohaus Demo " + firma + "\tVERW-ORT=Berlin");
			DmsLayout.records(dmsData(), "benu-" + firma, "BENU-BENU=ADM\tBENU-PASSWORT=demo\tBENU-NAME=Administrator\tBENU-ADMIN=J\tBENU-MA-NR=1");
		}
		Path nativeDir = Files.createDirectories(dir().resolve("native"));
		// A failed build stops the start here instead of with a later load error.
		if (new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", nativeDir.resolve("libctree.so").toString(), "stubs/native/ctree.c").inheritIO().start()
				.waitFor() != 0) {
			throw new IllegalStateException("Stand-in der c-tree-Bibliothek nicht gebaut");
		}
		// Set as a system property because the server runs in this JVM.
		System.setProperty("pridanex.native.path", nativeDir.toString());

		String database = "pridanex_it_" + UUID.randomUUID().toString().replace("-", "");
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", ""); Statement s = c.createStatement()) {
			s.executeUpdate("CREATE DATABASE " + database);
		}
		// The database outlives single tests; the hook drops it when the JVM ends, and failures
		// there are ignored.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
					Statement s = c.createStatement()) {
				s.executeUpdate("DROP DATABASE IF EXISTS " + database + " WITH (FORCE)");
			} catch (Exception ignoriert) {
			}
		}));

		CentralServer central = new CentralServer(0, dir().resolve("central"));
		// Anmeldedienst und Hersteller-Endpunkte wie mit .ci/start (Pfade der Hersteller wie dort)
		System.setProperty("auth.azure.login.url", new SignInServer(0, dir().resolve("signin")).getUrl());
		String m = new ManufacturerServer(0, dir().resolve("manufacturer")).getUrl();
		// Map.of takes at most 10 pairs and this map holds 10, so the last two URLs are set
		// separately.
		Map.of("ford.voi.pull-notification.url", "/api/euoutbound/pullNotification", "ford.voi.order-status.url", "/api/euoutbound/newOrderStatusZip",
				"ford.dcdshub.download.url", "/dcdshuboutb/api/v1", "ford.dcdshub.upload.url", "/dcdshubeu/api/v1", "ford.ows.url",
				"/5027/StarTransport2", "ford.vmi.url", "/5027/StarTransport2", "ford.xfi.url", "/5027/StarTransport2", "ford.uvs.url",
				"/5027/StarTransport2", "ford.fhdsales.url", "/fhd-sales", "central.customer.endpoint", "/central/CustomerService")
				.forEach((key, path) -> System.setProperty(key, m + path));
		System.setProperty("hyundai.dih.url", m + "/ws/HKIntegration");
		System.setProperty("jlr.vtab.url", m + "/vtab_api/1.0");
		// FTP und SFTP wie mit .ci/start, mit den Ordnern der Dienste: Netconnection auf Port 21, Kia Iris auf 22, Seat-Datentransfer auf 4647 (die Ports nennt der Code)
		for (String folder : List.of("iris/import", "iris/export/backup", "iris/export/failed", "in", "out", "home/in", "home/out")) {
			Files.createDirectories(dir().resolve("transfer/sftp").resolve(folder));
		}
		// These ports are fixed, so they must be free on this host.
		new TransferServers(dir().resolve("transfer"), 21, 22, 4647);
		// Every configured host points to the local transfer servers.
		for (String host : List.of("netconnection.ftp.host", "kia.iris.sftp.host", "kia.iris.sftp.test-host", "seat.datatransfer.extranet-host",
				"seat.datatransfer.internet-host", "seat.datatransfer.test-host")) {
			System.setProperty(host, "127.0.0.1");
		}
		Files.writeString(repo.resolve("server.xml"), Files.readString(Paths.get(".ci/repository/server.xml")).replace("@DATABASE@", database));
		// The template must end with a newline, or dms.path would run on from its last line.
		Files.writeString(repo.resolve("configuration.prop"), Files.readString(Paths.get(".ci/repository/configuration.prop")) + "dms.path=" + dms
				+ "\ncentral.server.url=" + central.getUrl() + "\nsms.gateway.url=" + new SmsGateway(0, dir().resolve("sms")).getUrl()
				+ "\nsms.eventgenerated.enabled=true\ndb.mirrorengine.enabled=true\ndebugging.core=true\nhttp.server.port=" + freePort() + "\nsocket.server.port=" + freePort()
				+ "\nudp.server.port=" + freePort() + "\n");

		ServerContext serverContext = ServerContext.getSingleInstance();
		serverContext.start();
		// Am Ende der JVM fährt der Server nicht mehr herunter: der Shutdown-Hook beendete sie mit dem Code für einen Neustart
		Field hook = ServerContext.class.getDeclaredField("shutdownHook");
		hook.setAccessible(true);
		((ServerContext.ShutdownHook) hook.get(serverContext)).setActive(false);
		return serverContext;
	}

	/** Generische Anfrage ohne Client, wie eine Zeile "JSONGENERIC" auf dem Socket-Port */
	public static JSONObject generic(String service, String method, JSONObject params) throws GenericException {
		// Needs get to have run first; before that context is null and this throws
		// NullPointerException.
		return context.getGenericMessageReceiverContext().fireGenericServerMessage(null, null, GenericRequest.build(service, method, params)).getResponse();
	}

	/** Startet den Dienst und stellt ihn ein wie ein Benutzer (Core::Service.startService, core.setConfiguration) */
	public static void startService(String serviceId, String config) throws GenericException {
		generic("Core::Service", "startService", new JSONObject().put("serviceId", serviceId));
		JSONObject result = generic("core", "setConfiguration", new JSONObject().put("serviceId", serviceId).put("version", 1).put("config", config));
		// A missing resultEntries array counts as empty; every entry must have a result of 0 or
		// more.
		for (Object entry : result.optJSONArray("resultEntries", new JSONArray())) {
			assertTrue(((JSONObject) entry).getInt("result") >= 0, entry.toString());
		}
	}

	/** Sendet den Inhalt als SOAP-Umschlag an einen Webservice auf dem HTTP-Port des Servers */
	public static HttpResponse<String> soap(String path, String body) throws IOException, InterruptedException {
		String envelope = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + body + "</s:Body></s:Envelope>";
		// The port comes from configuration.prop, because it was chosen freely at startup.
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + setting("http.server.port") + path)).header("Content-Type", "text/xml")
				.POST(HttpRequest.BodyPublishers.ofString(envelope)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
	}

	/** Eine Einstellung aus der configuration.prop des Repositorys (die letzte Zeile gilt) */
	public static String setting(String key) throws IOException {
		// The last line that starts with key= wins; a missing key throws NoSuchElementException.
		// Example: with the lines "http.server.port=8080" and then "http.server.port=9090", the
		// result is "9090".
		return Files.readAllLines(dir().resolve("repo/configuration.prop")).stream().filter(l -> l.startsWith(key + "=")).reduce((a, b) -> b)
				.orElseThrow().substring(key.length() + 1);
	}

	/** Die Sätze einer Datendatei der Stand-in-DMS-Installation */
	public static List<String> records(String file) throws IOException {
		Path path = dmsData().resolve(file + ".dat");
		// The data files are read as cp1252; a file that does not exist means no records.
		return Files.exists(path) ? Files.readAllLines(path, Charset.forName("cp1252")) : List.of();
	}

	/** Legt eine Antwort der Hersteller-Endpunkte ab (answers/<pfad>/<name>) */
	public static void answer(String path, String name, byte[] content) throws IOException {
		Files.write(Files.createDirectories(dir().resolve("manufacturer/answers").resolve(path)).resolve(name), content);
	}

	public static void answer(String path, String name, String content) throws IOException {
		answer(path, name, content.getBytes(StandardCharsets.UTF_8));
	}

	/** Die von den Hersteller-Endpunkten aufgezeichneten Anfragen, deren Dateiname den Teil enthält */
	public static List<String> received(String part) throws IOException {
		// Files.list throws if the received folder does not exist; sorting by file name keeps the
		// order stable.
		try (Stream<Path> files = Files.list(dir().resolve("manufacturer/received"))) {
			List<String> result = new ArrayList<>();
			for (Path file : files.filter(f -> f.getFileName().toString().contains(part)).sorted().toList()) {
				result.add(Files.readString(file, StandardCharsets.UTF_8));
			}
			return result;
		}
	}
}
