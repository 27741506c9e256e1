/*
 * Runs the daily birthday and appointment SMS jobs on the shared test server and checks what the
 * SMS gateway accepted. Each test writes DMS records through DmsLayout, starts the job directly
 * and reads sms.jsonl back through sent, filtered by message type, so anything a job skipped is
 * just absent from the list.
 */
package de.pridanex.core.sms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import de.pridanex.api.cron.StaticJobExecutionContext;
import de.pridanex.core.ServerContext;
import de.pridanex.core.TestServer;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobExecutionContext;

import standin.dms.DmsLayout;

/**
 * Die täglichen SMS-Jobs auf dem Server der Test-JVM ({@link TestServer}): Geburtstagsgrüße und Terminerinnerungen
 * über die Stand-in-Programme GETGEBURTSTAGE und GETTERMINE bis zum Stand-in des SMS-Gateways.
 */
class SMSJobsIT {

	private static ServerContext server;

	@BeforeAll
	static void startServer() throws Exception {
		server = TestServer.get();
	}

	/** Die vom SMS-Gateway angenommenen SMS der Art: Adressart, Adress-ID, Nummer und Text */
	private static List<String> sent(MessageType type) throws Exception {
		// No file yet means nothing was sent, giving an empty list instead of an error.
		Path file = TestServer.dir().resolve("sms/sms.jsonl");
		// Each JSON line becomes one string such as "CUSTOMER 10001 +49171123456 Alles Gute ...",
		// kept in file order.
		return !Files.exists(file) ? List.of() : Files.readAllLines(file).stream().map(JSONObject::new).filter(s -> type.name().equals(s.getString("messageType")))
				.map(s -> s.getString("addressType") + " " + s.getInt("addressId") + " " + s.getString("number") + " " + s.getString("text")).toList();
	}

	@Test
	void birthdayGreetingsGoToCustomersAndProspectsWithANumber() throws Exception {
		// Only month and day, so a birth year plus today's MMdd is a birthday today.
		String today = LocalDate.now().format(DateTimeFormatter.ofPattern("MMdd"));
		// Address 10002 has no ADRE-MOBIL and must be left out.
		DmsLayout.records(TestServer.dmsData(), "adre-1", "ADRE-NR=10001\tADRE-ID=10001\tADRE-NAME=Muster\tADRE-VORNAME=Max\tADRE-MOBIL=0171123456\tADRE-GEBDAT=1980" + today,
				"ADRE-NR=10002\tADRE-ID=10002\tADRE-NAME=Ohne\tADRE-VORNAME=Nummer\tADRE-GEBDAT=1975" + today);
		DmsLayout.records(TestServer.dmsData(), "intr-1", "INTR-ID=7\tINTR-NAME=Neu\tINTR-VORNAME=Nina\tINTR-MOBIL=0173555555\tINTR-GEBDAT=1990" + today);

		// The job runs with a null execution context.
		new GeburtstagsSMSJob(server, server.getSmsEngine()).execute(null);

		// 0171123456 loses its leading 0 and gains +49, giving +49171123456; the customer is
		// expected before the prospect.
		assertEquals(List.of("CUSTOMER 10001 +49171123456 Alles Gute zum Geburtstag, Max Muster!", "PROSPECT 7 +49173555555 Alles Gute zum Geburtstag, Nina Neu!"),
				sent(MessageType.birthdayGreetings));
	}

	@Test
	void appointmentRemindersAreSentOnceForAppointmentsWithReminder() throws Exception {
		// Die Erinnerung an einen Termin morgen geht heute um 23:59 hinaus; sie liegt im ersten Zeitfenster ab jetzt + 10 Minuten
		assumeTrue(LocalTime.now().isBefore(LocalTime.of(23, 45)), "kurz vor Mitternacht liegt die Erinnerung nicht mehr im Zeitfenster");
		LocalDate tomorrow = LocalDate.now().plusDays(1);
		DmsLayout.records(TestServer.dmsData(), "adre-1", "ADRE-NR=10001\tADRE-MOBIL=0171123456", "ADRE-NR=10002\tADRE-MOBIL=0172999999");
		// Only appointment 1 has TERM-SMS=j; appointment 2, with TERM-SMS=n, must get no reminder.
		DmsLayout.records(TestServer.dmsData(), "term-1", "TERM-NR=1\tTERM-DATUM=" + tomorrow.format(DateTimeFormatter.BASIC_ISO_DATE)
				+ "\tTERM-UHR=09:30\tTERM-KDNR=10001\tTERM-SMS=j\tTERM-ERIN-UHR=2359", "TERM-NR=2\tTERM-DATUM=" + tomorrow.format(DateTimeFormatter.BASIC_ISO_DATE)
				+ "\tTERM-UHR=10:30\tTERM-KDNR=10002\tTERM-SMS=n\tTERM-ERIN-UHR=2359");
		// Die nächste Ausführung des täglichen Jobs: morgen um 3 Uhr
		Date nextFire = Date.from(tomorrow.atTime(3, 0).atZone(ZoneId.systemDefault()).toInstant());
		// The proxy answers getNextFireTime with nextFire and every other method with null.
		JobExecutionContext quartz = (JobExecutionContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { JobExecutionContext.class },
				(proxy, method, args) -> "getNextFireTime".equals(method.getName()) ? nextFire : null);
		TerminErinnerungJob job = new TerminErinnerungJob(server, server.getSmsEngine());

		// A second run in the same window must not send the reminder again.
		job.execute(new StaticJobExecutionContext(quartz));
		job.execute(new StaticJobExecutionContext(quartz));

		// Date as dd.MM.yyyy, time as in TERM-UHR.
		assertEquals(List.of("CUSTOMER 10001 +49171123456 Erinnerung: Ihr Termin am " + tomorrow.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
				+ " um 09:30 Uhr"), sent(MessageType.dateReminder));
	}
}
