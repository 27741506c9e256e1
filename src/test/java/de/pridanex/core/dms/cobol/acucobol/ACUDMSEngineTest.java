package de.pridanex.core.dms.cobol.acucobol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.core.ServerContext;
import de.pridanex.core.db.DatabaseEngine;
import de.pridanex.core.utils.cleanup.CleanupContext;
import de.bravania.shared.config.Configuration;
import de.bravania.shared.config.ServerConfigurationParameter;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.dms.DmsLayout;

/**
 * Die ACU-DMS-Engine startet auf der Stand-in-Installation (wrun32.exe) und ruft danach DMS-Programme auf.
 */
public class ACUDMSEngineTest {

	@TempDir
	Path dir;

	public static void setField(ServerContext context, String name, Object value) throws Exception {
		Field field = ServerContext.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(context, value);
	}

	/**
	 * Startet die ACU-DMS-Engine des ServerContexts auf der Installation dms mit den Einstellungen settings (dazu dms.path)
	 */
	public static ACUDMSEngine start(ServerContext context, Path dms, Properties settings) throws Exception {
		settings.setProperty("dms.path", dms.toString());
		setField(context, "serverConfig", new Configuration(settings, ServerConfigurationParameter.class));
		setField(context, "cleanupContext", new CleanupContext(context));
		setField(context, "databaseEngine", Proxy.newProxyInstance(ACUDMSEngineTest.class.getClassLoader(), new Class<?>[] { DatabaseEngine.class }, (p, m, a) -> null));
		ACUDMSEngine engine = new ACUDMSEngine(context);
		engine.initEngine();
		// Der Start fragt das DMS (SP2-Prüfung nach der Kundennummer), bevor er die Cobol-Engine startet
		engine.startEngine();
		return engine;
	}

	@Test
	void startsAndCallsProgramsThroughWrun32() throws Exception {
		Path dms = DmsLayout.acu(dir.resolve("kfz"), 7, 33, 0, 0, 0, 1);
		DmsLayout.records(dms.resolve("daten"), "ppmo", "PPMO-FIRMA=1\tPPMO-ANW1=Autohaus A\tPPMO-KDNR=4711\tPPMO-HAUPTBETR=1");

		ACUDMSEngine engine = start(ServerContext.getSingleInstance(), dms, new Properties());

		assertTrue(engine.isStarted());
		assertEquals(4711, engine.getDmsProxy().getDmsKdnr());
	}
}
