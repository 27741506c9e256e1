package de.pridanex.core.service.manufacturer.psa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.core.ServerContext;
import de.pridanex.core.TestServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Lieferscheine und Teilestamm aus der PSA Box Soft (Citroën) auf dem Server der Test-JVM ({@link TestServer}): der
 * PSA-Dienst gestartet und für Firma 1 eingestellt wie von einem Benutzer, der zyklische Empfang über seine Job-Klasse
 * bis in die Schnittstellenordner des DMS.
 */
class PSABoxSoftReceiveIT {

	/** Eine Zeile der Satzart 1 mit der Lieferscheinnummer ab Spalte 25 und der Art ab Spalte 330 */
	private static String line(String deliveryNote, char type) {
		return String.format("1%-24s%-10s%295s%c%s", "KOPF", deliveryNote, "", type, "ENDE");
	}

	/** Legt eine Datei in den Empfangsordner, älter als die fünf Minuten, die der Empfang abwartet */
	private static void receive(Path inbox, String name, String content) throws Exception {
		Path file = Files.writeString(inbox.resolve(name), content, StandardCharsets.ISO_8859_1);
		Files.setLastModifiedTime(file, FileTime.from(Instant.now().minus(10, ChronoUnit.MINUTES)));
	}

	private static List<String> list(Path dir) throws Exception {
		try (Stream<Path> files = Files.list(dir)) {
			return files.map(f -> f.getFileName().toString()).sorted().toList();
		}
	}

	@Test
	void deliveryNotesAndPartsMasterGoToTheDmsInterfaceFolders() throws Exception {
		ServerContext server = TestServer.get();
		Path inbox = Files.createDirectories(TestServer.dir().resolve("psabox/citroen/in"));
		Path outbox = Files.createDirectories(TestServer.dir().resolve("psabox/citroen/out"));
		TestServer.startService("M006", "company[1].psabox-soft.citroen.receive-path=" + inbox + "\ncompany[1].psabox-soft.citroen.send-path=" + outbox
				+ "\ncompany[1].citroen.delivery-note.enabled=true\ncompany[1].citroen.master-data.enabled=true\n");
		receive(inbox, "XQ0093.0001", String.join("\r\n", line("LS4711", '2'), line("LS4712", '2'), line("LS4711", '2'), line("RE9999", '1'), "1ZU KURZ") + "\r\n");
		receive(inbox, "DP0006_MULTI.0001", "TEIL;9801234580;Bremsscheibe\n");

		new FileReceiverJob().execute(null);

		Path interfaces = server.getDmsEngine().getTransferInterfacesPath(1).resolve("citroen");
		List<String> notes = list(interfaces.resolve("lieferschein/in"));
		assertEquals(2, notes.size(), notes.toString());
		assertTrue(notes.get(0).startsWith("XQ0093_") && notes.get(0).endsWith("_LS4711") && notes.get(1).endsWith("_LS4712"), notes.toString());
		assertEquals(line("LS4711", '2') + "\r\n" + line("LS4711", '2') + "\r\n", Files.readString(interfaces.resolve("lieferschein/in").resolve(notes.get(0)),
				StandardCharsets.ISO_8859_1));
		assertEquals("TEIL;9801234580;Bremsscheibe\n", Files.readString(interfaces.resolve("stammdaten/in/DP0006_MULTI")));
		assertEquals(List.of(), list(inbox));
	}
}
