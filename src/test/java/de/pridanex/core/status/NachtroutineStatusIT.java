package de.pridanex.core.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.api.status.StatusAppender;
import de.pridanex.core.ServerContext;
import de.pridanex.core.TestServer;

import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Der Status der Nachtroutine auf dem Server der Test-JVM ({@link TestServer}): das DMS meldet Start, Protokoll und Ende
 * über das Modul "dms", der Status-Appender "nachtroutine" gibt sie im frühen Tagesstatus und, solange sie läuft, im
 * laufenden Status ("status.getStatus") weiter.
 */
class NachtroutineStatusIT {

	private static JSONObject nachtroutine(JSONObject status) {
		return status.optJSONObject("nachtroutine");
	}

	@Test
	void runningNightRoutineIsReportedUntilItsEnd() throws Exception {
		ServerContext server = TestServer.get();
		TestServer.generic("dms", "nachtroutineStart", new JSONObject().put("firma", 1).put("zeit", 1000L).put("freigabe", true));
		TestServer.generic("dms", "nachtroutineLog", new JSONObject().put("firma", 1).put("text", "Sicherung fertig"));

		JSONObject early = nachtroutine(((StatusEngineImpl) server.getStatusEngine()).pullStatus(StatusAppender.Interval.EarlyDaily)).getJSONObject("1");
		assertEquals(1000L, early.getLong("start"));
		assertTrue(early.getBoolean("permit") && !early.has("end"), early.toString());

		TestServer.generic("dms", "nachtroutineEnde", new JSONObject().put("firma", 1).put("zeit", 2000L).put("erfolg", true));
		JSONObject end = nachtroutine(TestServer.generic("status", "getStatus", new JSONObject()).getJSONObject("status")).getJSONObject("1");
		assertEquals(2000L, end.getLong("end"));
		assertTrue(end.getBoolean("success"));
		// Was die Abfrage entnommen hat, hat auch der Zentralserver bekommen
		assertTrue(Files.readAllLines(TestServer.dir().resolve("central/status.jsonl")).stream().anyMatch(l -> l.contains("\"end\":2000")));

		// Nach dem Ende sind die Daten verworfen
		assertFalse(TestServer.generic("status", "getStatus", new JSONObject()).getJSONObject("status").has("nachtroutine"));
	}
}
