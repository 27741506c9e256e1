/*
 * Integration test on the shared TestServer with the PSA service M006 started for company 1.
 * Citroën and Opel each get their own receive and send folders. The first test puts delivery
 * notes, a parts master file and an Opel delivery note into the receive folders, runs
 * FileReceiverJob once and checks the DMS interface folders. The speeder tests seed DMS part
 * records, call the control servlet over HTTP and check what lands in the Citroën send folder.
 * startPsa sets the server and folders once, and every test shares them.
 */
package de.pridanex.core.service.manufacturer.psa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.core.ServerContext;
import de.pridanex.core.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.dms.DmsLayout;

/**
 * Der PSA-Dienst (Citroën) auf dem Server der Test-JVM ({@link TestServer}), gestartet und für Firma 1 eingestellt wie
 * von einem Benutzer: Lieferscheine und Teilestamm aus der PSA Box Soft über den zyklischen Empfang bis in die
 * Schnittstellenordner des DMS, die Speeder-Meldungen über das Steuer-Servlet in den Sendeordner der PSA Box Soft.
 */
class PSAServiceIT {

	private static ServerContext server;
	private static Path inbox, outbox, opelInbox;

	@BeforeAll
	static void startPsa() throws Exception {
		server = TestServer.get();
		inbox = Files.createDirectories(TestServer.dir().resolve("psabox/citroen/in"));
		outbox = Files.createDirectories(TestServer.dir().resolve("psabox/citroen/out"));
		opelInbox = Files.createDirectories(TestServer.dir().resolve("psabox/opel/in"));
		// The Opel send folder is created as the sibling out of the Opel receive folder, so every
		// configured path exists before the service reads it.
		TestServer.startService("M006", "company[1].psabox-soft.citroen.receive-path=" + inbox + "\ncompany[1].psabox-soft.citroen.send-path=" + outbox
				+ "\ncompany[1].citroen.delivery-note.enabled=true\ncompany[1].citroen.master-data.enabled=true\ncompany[1].citroen.speeder.enabled=true\n"
				+ "company[1].psabox-soft.opel.receive-path=" + opelInbox + "\ncompany[1].psabox-soft.opel.send-path=" + Files.createDirectories(opelInbox.resolveSibling("out")) + "\ncompany[1].opel.delivery-note.enabled=true\n");
	}

	/** Eine Zeile der Satzart 1 mit der Lieferscheinnummer ab Spalte 25 und der Art ab Spalte 330 */
	private static String line(String deliveryNote, char type) {
		// Worked offsets: 1 plus 24 characters puts the delivery note at zero-based offset 25 for
		// ten characters. The 295 blanks after it place the type at offset 330, followed by ENDE.
		return String.format("1%-24s%-10s%295s%c%s", "KOPF", deliveryNote, "", type, "ENDE");
	}

	/** Legt eine Datei in den Empfangsordner, älter als die fünf Minuten, die der Empfang abwartet */
	private static void receive(Path inbox, String name, String content) throws Exception {
		Path file = Files.writeString(inbox.resolve(name), content, StandardCharsets.ISO_8859_1);
		// Backdating the modification time by ten minutes puts the file past the five-minute wait,
		// so the single job run below picks it up.
		Files.setLastModifiedTime(file, FileTime.from(Instant.now().minus(10, ChronoUnit.MINUTES)));
	}

	private static List<String> list(Path dir) throws Exception {
		try (Stream<Path> files = Files.list(dir)) {
			// Names are sorted so the order assertions do not depend on the order in which the
			// directory is listed.
			return files.map(f -> f.getFileName().toString()).sorted().toList();
		}
	}

	@Test
	void deliveryNotesAndPartsMasterGoToTheDmsInterfaceFolders() throws Exception {
		// The input holds LS4711 twice, LS4712 once, a type 1 line RE9999 and a short line.
		// Exactly two files are expected, with both LS4711 lines in one file, so lines are grouped
		// by delivery note and the other two lines produce no file.
		receive(inbox, "XQ0093.0001", String.join("\r\n", line("LS4711", '2'), line("LS4712", '2'), line("LS4711", '2'), line("RE9999", '1'), "1ZU KURZ") + "\r\n");
		receive(inbox, "DP0006_MULTI.0001", "TEIL;9801234580;Bremsscheibe\n");
		receive(opelInbox, "XQ0093.0002", line("LS4713", '2') + "\r\n");

		// The job runs synchronously here with no execution context, so its results can be checked
		// right after.
		new FileReceiverJob().execute(null);

		Path interfaces = server.getDmsEngine().getTransferInterfacesPath(1).resolve("citroen");
		List<String> notes = list(interfaces.resolve("lieferschein/in"));
		assertEquals(2, notes.size(), notes.toString());
		// The names begin with the received file's prefix XQ0093_ and end with an underscore and
		// the delivery note number.
		assertTrue(notes.get(0).startsWith("XQ0093_") && notes.get(0).endsWith("_LS4711") && notes.get(1).endsWith("_LS4712"), notes.toString());
		assertEquals(line("LS4711", '2') + "\r\n" + line("LS4711", '2') + "\r\n", Files.readString(interfaces.resolve("lieferschein/in").resolve(notes.get(0)),
				StandardCharsets.ISO_8859_1));
		// The parts master file reaches stammdaten/in under its name without the .0001 suffix.
		assertEquals("TEIL;9801234580;Bremsscheibe\n", Files.readString(interfaces.resolve("stammdaten/in/DP0006_MULTI")));
		// The Citroën receive folder must be empty afterwards, so even the file whose lines yield
		// no note is taken away.
		assertEquals(List.of(), list(inbox));
		List<String> opelNotes = list(server.getDmsEngine().getTransferInterfacesPath(1).resolve("opel/lieferschein/in"));
		// Both receive folders hold an XQ0093 file, so the Opel note reaching the Opel folder
		// shows that routing follows the receive folder.
		assertTrue(opelNotes.size() == 1 && opelNotes.get(0).endsWith("_LS4713"), opelNotes.toString());
	}

	private static HttpResponse<String> control(String modus) throws Exception {
		// The HTTP port comes from the test server's settings, and modus is appended unencoded,
		// which lets callers add further parameters.
		URI uri = URI.create("http://127.0.0.1:" + TestServer.setting("http.server.port") + "/speeder/Control?modus=" + modus);
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	void speederSalesReportGoesToThePsaBoxSoft() throws Exception {
		// Two part records are seeded, one CITROEN and one KIA; the sales file is expected to hold
		// only the Citroën part with its TEIL-VERKAUF value 3.
		DmsLayout.records(TestServer.dmsData(), "teil-1", "TEIL-NR=9801234580\tTEIL-MARKE=CITROEN\tTEIL-VERKAUF=3\tTEIL-FAKTURIERT=2",
				"TEIL-NR=0K2N133300\tTEIL-MARKE=KIA\tTEIL-VERKAUF=1");

		// Modus 4 writes the files before answering +OK, so the send folder is read without
		// waiting.
		assertEquals("+OK", control("4").body().strip());

		List<String> sent = list(outbox);
		assertEquals(2, sent.size(), sent.toString());
		// LIGFACTQ sorts before VENTESQ, so the second file is the sales file.
		assertTrue(sent.get(0).startsWith("LIGFACTQ.") && sent.get(1).startsWith("VENTESQ."), sent.toString());
		assertEquals("9801234580;3", Files.readString(outbox.resolve(sent.get(1))).strip());
		// An empty modus is answered with status 400.
		assertEquals(400, control("").statusCode());
	}

	@Test
	void speederInitialReportSendsStockAndInvoicedParts() throws Exception {
		DmsLayout.records(TestServer.dmsData(), "teil-1", "TEIL-NR=9801234580\tTEIL-MARKE=CITROEN\tTEIL-BESTAND=7\tTEIL-FAKTURIERT=2");
		// Files from another test of this class may remain in the shared send folder, so it is
		// emptied first.
		for (String name : list(outbox)) {
			Files.delete(outbox.resolve(name));
		}

		// Modus 1 with firma and marke only starts the initial report and answers at once, which
		// is why the send folder is polled below.
		assertEquals("+OK Initialmeldung gestartet", control("1&firma=1&marke=citroen").body().strip());

		List<String> sent = list(outbox);
		// Polls up to 100 times at 100 ms, about ten seconds, until two files have appeared.
		for (int i = 0; i < 100 && sent.size() < 2; i++, sent = list(outbox)) {
			Thread.sleep(100);
		}
		assertTrue(sent.size() == 2 && sent.get(0).startsWith("LIGFACTQ.") && sent.get(1).startsWith("STKVTEI."), sent.toString());
		// The STKVTEI file carries the stock value TEIL-BESTAND 7, not the invoiced count.
		assertEquals("9801234580;7", Files.readString(outbox.resolve(sent.get(1))).strip());
		// The sent files are removed so they do not disturb the other tests that use this send
		// folder.
		for (String name : sent) {
			Files.delete(outbox.resolve(name));
		}
	}
}
