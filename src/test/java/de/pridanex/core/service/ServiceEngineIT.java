package de.pridanex.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.core.ServerContext;
import de.pridanex.core.TestServer;
import de.lanvotix.generic.GenericException;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Start, Stopp und Einstellungen eines Services über das Modul "Core::Service"; die Einstellungen aller Services
 * stehen in der Datenbank-Einstellung services-properties.
 */
class ServiceEngineIT {

	private static JSONObject call(String method, JSONObject params) throws GenericException {
		// Adds serviceId I100 to the given object, so every request targets the same service.
		return TestServer.generic("Core::Service", method, params.put("serviceId", "I100"));
	}

	private static JSONObject stored(ServerContext server) {
		return new JSONObject(server.getDatabaseEngine().getDatabaseConfig().getString("services-properties")).getJSONObject("I100");
	}

	@Test
	void parametersOfARunningServiceAreStoredAndChecked() throws Exception {
		ServerContext server = TestServer.get();
		// Setting parameters before the service has started is refused.
		assertThrows(GenericException.class, () -> call("setParameter", new JSONObject().put("params", new JSONObject())));

		call("startService", new JSONObject());
		// "enabled" bleibt bei Start und Stopp; Debugging und Log-Level werden übernommen und gespeichert
		call("setParameter", new JSONObject().put("params", new JSONObject().put("enabled", false).put("debugging", true).put("logLevel", "WARN")));
		JSONObject current = call("getCurrentParameter", new JSONObject());
		// "enabled" stays true although false was sent, because it is not taken from setParameter.
		assertTrue(current.getBoolean("enabled"));
		assertTrue(current.getBoolean("debugging"));
		assertEquals("WARN", current.getString("logLevel"));
		// The stored settings must match the current ones exactly.
		assertEquals(current.toString(), stored(server).toString());

		// Fehlende Werte fallen auf kein Debugging und INFO zurück, ein unbekannter Log-Level wird abgelehnt
		call("setParameter", new JSONObject().put("params", new JSONObject()));
		assertFalse(stored(server).getBoolean("debugging"));
		assertEquals("INFO", stored(server).getString("logLevel"));
		// Rejected with IllegalArgumentException. The stored level stays INFO.
		assertThrows(IllegalArgumentException.class, () -> call("setParameter", new JSONObject().put("params", new JSONObject().put("logLevel", "LOUD"))));
		assertEquals("INFO", stored(server).getString("logLevel"));

		call("stopService", new JSONObject());
		// Stopping is what writes enabled=false.
		assertFalse(stored(server).getBoolean("enabled"));
	}
}
