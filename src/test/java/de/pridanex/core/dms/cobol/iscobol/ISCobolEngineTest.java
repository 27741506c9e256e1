/*
 * Starts an ISCobolEngine on a generated installation with ppmo and benu-1 records and places an
 * AbstractCobolProxy on it. It then checks that a login with a wrong password is refused.
 */
package de.pridanex.core.dms.cobol.iscobol;

import static org.junit.jupiter.api.Assertions.assertThrows;

import de.pridanex.api.auth.AuthentificationException;
import de.pridanex.core.dms.DMSEngine;
import de.pridanex.core.dms.DMSProxy;
import de.pridanex.core.dms.cobol.AbstractCobolProxy;

import java.lang.reflect.Proxy;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.dms.DmsLayout;

class ISCobolEngineTest {

	@TempDir
	Path cps;

	private Path dms;
	private DMSProxy proxy;

	@BeforeEach
	void setUp() throws Exception {
		dms = DmsLayout.isCobol(cps, 7, 33, 0, 0, 0, 1);
		// System properties are JVM-wide. The root points the engine at this installation, and the
		// index-server property is cleared so a value set elsewhere does not apply.
		System.setProperty("iscobol.root", dms.toString());
		System.clearProperty("iscobol.file.index.server");
		Path data = cps.resolve("db/data/ctree/data");
		DmsLayout.records(data, "ppmo", "PPMO-FIRMA=1\tPPMO-ANW1=Autohaus A\tPPMO-KDNR=4711\tPPMO-HAUPTBETR=1", "PPMO-FIRMA=2\tPPMO-ANW1=Filiale B");
		DmsLayout.records(data, "benu-1", "BENU-BENU=ABC\tBENU-PASSWORT=geheim\tBENU-NAME=Anna Beispiel\tBENU-ADMIN=J\tBENU-MA-NR=12", "BENU-BENU=SYS");

		ISCobolEngine engine = new ISCobolEngine(null);
		engine.initEngine();
		engine.startEngine();
		// Only three methods are answered. Any other call throws UnsupportedOperationException, so
		// an unexpected use by the proxy fails the test at once.
		DMSEngine dmsEngine = (DMSEngine) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DMSEngine.class },
				(p, m, args) -> switch (m.getName()) {
				case "getTmpPath" -> dms.resolve("tmp");
				case "isOverrideKeyEnabled" -> false;
				// Reads the proxy field at call time, so it returns the proxy assigned below even
				// though this handler is created first.
				case "getDmsProxy" -> proxy;
				default -> throw new UnsupportedOperationException(m.getName());
				});
		proxy = new AbstractCobolProxy(null, dmsEngine, engine) {
		};
	}

	@Test
	void loginWithWrongPasswordIsRefused() {
		// User ABC exists in benu-1 with a different password, and 4711 is the customer number of
		// company 1 in ppmo.
		assertThrows(AuthentificationException.class, () -> proxy.login("ABC", "falsch", 1, "client-7", 4711));
	}
}
