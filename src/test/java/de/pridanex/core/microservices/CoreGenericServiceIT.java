/*
 * Runs the "core" module's execute on the shared test server inside the DMS base path's tmp
 * directory, checking that a quoted argument stays one file name and that a failing command is
 * reported as a GenericException.
 */
package de.pridanex.core.microservices;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.core.TestServer;
import de.lanvotix.generic.GenericException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Das Modul "core" auf dem Server der Test-JVM
 */
class CoreGenericServiceIT {

	@Test
	void executeRunsTheCommandWithItsQuotedArgumentsInTheDmsDirectory() throws Exception {
		Path tmp = TestServer.get().getDmsEngine().getBasePath().resolve("tmp");

		// Three words but two arguments: the quotes keep "a b" as one file name next to c.
		TestServer.generic("core", "execute", new JSONObject().put("dir", "tmp").put("command", "touch \"a b\" c"));
		assertTrue(Files.exists(tmp.resolve("a b")) && Files.exists(tmp.resolve("c")));
		// Ein Exit-Code ungleich 0 ist ein Fehler der Anfrage
		assertThrows(GenericException.class, () -> TestServer.generic("core", "execute", new JSONObject().put("dir", "tmp").put("command", "false")));
	}
}
