/*
 * Builds a new isCOBOL installation in a temporary folder and starts an ISCobolEngine on it. It
 * then wires the ServerContext singleton with reflective proxies for the DMS, HTTP server and cron
 * engines, so PSAService and SpeederContext can run without a full server. SpeederContext.start
 * makes a receiver available for the CDEAPPRO prefix of company 1 and Citroën, and the test feeds
 * it order files. It checks the import record written to impp-1.dat, that the received file is
 * removed on success and kept when the DMS program fails, and that a missing target folder is
 * reported as a copy failure.
 */
package de.pridanex.core.service.manufacturer.psa;

import static de.pridanex.core.dms.cobol.acucobol.ACUDMSEngineTest.setField;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.ServerContext;
import de.pridanex.core.config.PersistenceConfiguration;
import de.pridanex.core.cron.CronEngine;
import de.pridanex.core.dms.DMSEngine;
import de.pridanex.core.dms.DMSProxy;
import de.pridanex.core.dms.cobol.AbstractCobolProxy;
import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.dms.cobol.iscobol.ISCobolEngine;
import de.pridanex.core.httpserver.HTTPServerEngine;
import de.pridanex.core.service.AbstractServiceContext;
import de.pridanex.core.service.manufacturer.psa.speeder.SpeederContext;
import de.lanvotix.globals.Brand;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.service.manufacturer.psa.ConfigurationParameter;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.dms.DmsLayout;

/**
 * Die Bestelldatei CDEAPPRO aus der PSA Box Soft geht über den Empfänger, den Speeder beim PSA-Dienst anmeldet, an das
 * DMS (Stand-in-Laufzeit mit dem Programm SPEEDER) einer neuen Stand-in-Installation.
 */
class SpeederReceiveTest {

	@TempDir
	Path dir;

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
		// Every call on the returned object goes to the handler, so the handlers below answer only
		// the methods the code under test needs and return null for the rest.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}

	@Test
	void orderFileGoesToTheDmsAndIsKeptWhenItFails() throws Exception {
		Path dms = DmsLayout.isCobol(dir.resolve("cps"), 7, 33, 0, 0, 0, 1);
		Path data = dir.resolve("cps/db/data/ctree/data");
		System.setProperty("iscobol.root", dms.toString());
		// The index server property is cleared so a value set elsewhere in the same JVM does not
		// carry over to this engine.
		System.clearProperty("iscobol.file.index.server");
		DmsLayout.records(data, "ppmo", "PPMO-FIRMA=1\tPPMO-ANW1=Autohaus");
		ISCobolEngine engine = new ISCobolEngine(null);
		engine.initEngine();
		engine.startEngine();

		ServerContext context = ServerContext.getSingleInstance();
		Firma firma = new Firma();
		firma.setFirmenNr(1);
		// This engine proxy answers with the data folder and a single company numbered 1.
		DMSEngine dmsEngine = proxy(DMSEngine.class, (p, m, args) -> switch (m.getName()) {
		case "getDatenPath" -> data;
		case "getFirmen" -> List.of(firma);
		default -> null;
		});
		// The flag is read on every run call, so the test can switch the DMS to failing after the
		// receiver is set up.
		AtomicBoolean dmsFails = new AtomicBoolean();
		DMSProxy dmsProxy = new AbstractCobolProxy(context, dmsEngine, engine) {
			@Override
			protected int run(String program, Object... params) throws CobolRuntimeException {
				// When the flag is set, run returns 30 without calling the program; the test
				// expects the receiver to answer that with an IOException.
				return dmsFails.get() ? 30 : super.run(program, params);
			}
		};
		// The context's engine is replaced by reflection with a proxy that returns the COBOL proxy
		// for getDmsProxy and passes every other call to the engine proxy above.
		setField(context, "dmsEngine", proxy(DMSEngine.class, (p, m, args) -> "getDmsProxy".equals(m.getName()) ? dmsProxy : m.invoke(dmsEngine, args)));
		// The HTTP server and cron engines are stubs that return null for every call.
		setField(context, "httpServerEngine", proxy(HTTPServerEngine.class, (p, m, args) -> null));
		setField(context, "cronEngine", proxy(CronEngine.class, (p, m, args) -> null));
		Properties config = new Properties();
		config.setProperty("company[1].citroen.speeder.enabled", "true");
		Configuration configuration = new Configuration(config, ConfigurationParameter.class);
		PSAService psa = new PSAService();
		// The service context gives the real context and configuration, empty persisted settings
		// and a work folder inside the temporary directory; all other methods return null.
		psa.setServiceContext(proxy(AbstractServiceContext.class, (p, m, args) -> switch (m.getName()) {
		case "getServerContext" -> context;
		case "getConfiguration" -> configuration;
		case "getSettings" -> new PersistenceConfiguration(new Properties());
		case "getWorkPath" -> dir.resolve("work");
		default -> null;
		}));
		new SpeederContext(psa).start();
		// The key of company 1, CITROEN and prefix CDEAPPRO is the one the receiver is looked up
		// by after SpeederContext.start.
		PSABoxSoftFileReceiver receiver = psa.getPSABoxSoftFileReceiver().get(new PSAService.CompanyBrandFilePrefix(1, Brand.CITROEN, "CDEAPPRO"));

		Path inbox = Files.createDirectories(dir.resolve("psabox"));
		Path order = Files.writeString(inbox.resolve("CDEAPPRO.20250301"), "CDE;1\nLIG;9801234580;2\n");
		receiver.receiveFile(1, Brand.CITROEN, "CDEAPPRO", order);
		// The order file has two lines, so the import record is expected to show IMPP-SAETZE=2.
		assertTrue(Files.readString(data.resolve("impp-1.dat")).contains("IMPP-ART=SPEEDER\tIMPP-DATEI=CDEAPPRO\tIMPP-SAETZE=2"));
		assertFalse(Files.exists(order));
		// After a successful import both the received file and its copy in psa/speeder are gone.
		assertFalse(Files.exists(data.resolve("psa/speeder/CDEAPPRO")));

		// Scheitert das DMS, bleibt die empfangene Datei für den nächsten Lauf liegen
		order = Files.writeString(inbox.resolve("CDEAPPRO.20250302"), "CDE;2\n");
		dmsFails.set(true);
		Path second = order;
		// The lambda needs an effectively final variable, hence the copy in second.
		assertThrows(IOException.class, () -> receiver.receiveFile(1, Brand.CITROEN, "CDEAPPRO", second));
		assertTrue(Files.exists(order));
		assertFalse(Files.exists(data.resolve("psa/speeder/CDEAPPRO")));

		// Fehlt das Datenverzeichnis, meldet der Empfang den Fehler der Kopie
		Files.delete(data.resolve("psa/speeder"));
		// The stack trace must contain a frame of a method named copy, which tells a failed copy
		// into the missing folder apart from a failed delete. The receive folder still holds only
		// the second order file.
		IOException e = assertThrows(IOException.class, () -> receiver.receiveFile(1, Brand.CITROEN, "CDEAPPRO", second));
		assertTrue(Arrays.stream(e.getStackTrace()).anyMatch(f -> "copy".equals(f.getMethodName())), "Fehler der Kopie, nicht des Löschens");
		assertEquals(1, Files.list(inbox).count());
	}
}
