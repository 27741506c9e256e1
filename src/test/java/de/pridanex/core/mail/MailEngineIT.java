package de.pridanex.core.mail;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.core.ServerContext;
import de.pridanex.core.TestServer;
import de.lanvotix.globals.mail.NotificationType;
import de.lanvotix.globals.mail.SpecialRecipient;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

/**
 * Benachrichtigungen der Mail-Engine des Servers der Test-JVM ({@link TestServer}) an einen SMTP-Server (GreenMail) auf
 * diesem Rechner, eingestellt zur Laufzeit wie von einem Benutzer (core.setConfiguration); die Testmail über das
 * DEBUG-Servlet.
 */
class MailEngineIT {

	private static int spooled(ServerContext server) {
		return server.getServerProperties().getMailSpoolPath().list((dir, name) -> name.endsWith(".eml")).length;
	}

	@Test
	void notificationsWaitInTheSpoolUntilTheSmtpServerTakesThem() throws Exception {
		ServerContext server = TestServer.get();
		int port;
		// The system picks a free port, which is released at once. Nothing listens there until
		// GreenMail starts, and that keeps the mails in the spool.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		JSONObject config = TestServer.generic("core", "getConfiguration", new JSONObject());
		// The version just read is passed back with the extended configuration text. An empty
		// customer address is set deliberately.
		TestServer.generic("core", "setConfiguration", new JSONObject().put("version", config.getInt("version")).put("config", config.getString("config")
				+ "\nmail.smtp.host=127.0.0.1\nmail.smtp.port=" + port + "\nmail.admin.address=admin@autohaus.example\nmail.customer.address=\n"));
		// Eine Mail ohne Empfänger lehnt jeder SMTP-Server ab; sie hält die übrigen nicht auf
		Path rejected = Files.writeString(server.getServerProperties().getMailSpoolPath().toPath().resolve("0_ohne-empfaenger.eml"), "Subject: ohne Empfaenger\r\n\r\nText\r\n");
		// This counts the spooled mails other than the rejected one. If the spool held only that
		// mail, before is 0.
		int before = spooled(server) - 1;

		// Ohne SMTP-Server bleibt die Mail im Spool; ohne Adresse des Kunden entsteht keine
		server.getMailEngine().sendNotification(NotificationType.Error, SpecialRecipient.ADMIN, "Updatesystem", "DMS-Update gescheitert", "Sicherung: backup.zip");
		server.getMailEngine().sendNotification(NotificationType.Error, SpecialRecipient.CUSTOMER, "Netconnection", "Übertragung gescheitert", "Text");
		// Only the ADMIN mail is added. Starting from before = 0, the spool then holds 2 files:
		// the rejected one and the new one.
		assertEquals(before + 2, spooled(server));

		GreenMail smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			// Die Testmail des DEBUG-Servlets (debugging.core) stellt auch die wartende zu
			HttpRequest testmail = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestServer.setting("http.server.port") + "/DEBUG"))
					.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("action=testmail")).build();
			assertTrue(HttpClient.newHttpClient().send(testmail, HttpResponse.BodyHandlers.ofString()).body().contains("Eine Testmail wurde versandt"));
			// The test waits for the waiting notification plus the test mail.
			assertTrue(smtp.waitForIncomingEmail(10_000, before + 2));
			MimeMessage[] received = smtp.getReceivedMessages();
			// Mails already in the spool come first, so the new ones are expected at indices
			// before and before + 1.
			assertArrayEquals(new String[] { "[Error] Updatesystem: DMS-Update gescheitert", "[Information] TestMail" },
					new String[] { received[before].getSubject(), received[before + 1].getSubject() });
			assertEquals("admin@autohaus.example", received[before].getAllRecipients()[0].toString());
			// Die zugestellten Mails verlassen den Spool, die abgelehnte bleibt
			for (int i = 0; i < 100 && spooled(server) > 1; i++) {
				Thread.sleep(100);
			}
			assertTrue(Files.exists(rejected));
			// The rejected mail is removed so the spool of the shared server is empty for other
			// tests.
			Files.delete(rejected);
			assertEquals(0, spooled(server));
		} finally {
			smtp.stop();
		}
	}
}
