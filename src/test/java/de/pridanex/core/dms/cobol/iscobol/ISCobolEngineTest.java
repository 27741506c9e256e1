package de.pridanex.core.dms.cobol.iscobol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pridanex.api.auth.AuthentificationException;
import de.pridanex.core.db.entity.MitarbeiterDAO;
import de.pridanex.core.dms.DMSEngine;
import de.pridanex.core.dms.DMSProxy;
import de.pridanex.core.dms.DMSRuntimeException;
import de.pridanex.core.dms.DataType;
import de.pridanex.core.dms.LoginResults;
import de.pridanex.core.dms.cobol.AbstractCobolProxy;
import de.pridanex.shared.security.UserRole;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.dms.DmsLayout;

class ISCobolEngineTest {

	@TempDir
	Path cps;

	private Path dms;
	private DMSProxy proxy;
	private MitarbeiterDAO employees;

	@BeforeEach
	void setUp() throws Exception {
		dms = DmsLayout.isCobol(cps, 7, 33, 0, 0, 0, 1);
		System.setProperty("iscobol.root", dms.toString());
		System.clearProperty("iscobol.file.index.server");
		Path data = cps.resolve("db/data/ctree/data");
		DmsLayout.records(data, "ppmo", "PPMO-FIRMA=1\tPPMO-ANW1=Autohaus A\tPPMO-KDNR=4711\tPPMO-HAUPTBETR=1", "PPMO-FIRMA=2\tPPMO-ANW1=Filiale B");
		DmsLayout.records(data, "ppve", "PPVE-FIRMA=2\tPPVE-AUS-FIRMA=1\tPPVE-GEMEINSAM=nj       j");
		DmsLayout.records(data, "benu-1", "BENU-BENU=ABC\tBENU-PASSWORT=geheim\tBENU-NAME=Anna Beispiel\tBENU-ADMIN=J\tBENU-MA-NR=12", "BENU-BENU=SYS");
		DmsLayout.records(data, "adre-1", "ADRE-NR=10001\tADRE-ID=5\tADRE-NAME=Muster\tADRE-VORNAME=Max\tADRE-GEBDAT=19800315\tADRE-MOBIL=0171123456");

		ISCobolEngine engine = new ISCobolEngine(null);
		engine.initEngine();
		engine.startEngine();
		DMSEngine dmsEngine = (DMSEngine) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DMSEngine.class },
				(p, m, args) -> switch (m.getName()) {
				case "getTmpPath" -> dms.resolve("tmp");
				case "isOverrideKeyEnabled" -> false;
				case "getDmsProxy" -> proxy;
				default -> throw new UnsupportedOperationException(m.getName());
				});
		proxy = new AbstractCobolProxy(null, dmsEngine, engine) {
		};
		employees = new MitarbeiterDAO(dmsEngine);
	}

	@Test
	void loginOpensSessionThatLogoutCloses() throws Exception {
		LoginResults result = proxy.login("ABC", "geheim", 1, "client-7", 4711);
		assertEquals("Anna Beispiel", result.getUser().getName());
		assertEquals(UserRole.Admin, result.getUser().getUserRole());
		assertEquals(12, result.getMitarbeiter().getId());

		String session = result.getLoginInfos().getDmsSessionId();
		proxy.logout(1, session);
		// Die Sitzung ist beendet: ein zweites Abmelden meldet der DMS als Fehler
		assertThrows(DMSRuntimeException.class, () -> proxy.logout(1, session));
	}

	@Test
	void loginWithWrongPasswordIsRefused() {
		assertThrows(AuthentificationException.class, () -> proxy.login("ABC", "falsch", 1, "client-7", 4711));
	}

	@Test
	void birthdayExportListsOnlyThatDay() throws Exception {
		File csv = proxy.exportBirthdaySMSCustomers(1, new GregorianCalendar(2025, 2, 15).getTime());
		String content = Files.readString(csv.toPath(), Charset.forName("cp1252"));
		assertTrue(content.startsWith("SMS-SATZART;SMS-ID;SMS-TELA;SMS-ZEIT;SMS-TEXT"));
		assertTrue(content.contains("\"1\";\"5\";\"0171123456\""));

		assertNull(proxy.exportBirthdaySMSCustomers(1, new GregorianCalendar(2025, 2, 16).getTime()));
	}

	@Test
	void sharedDataFollowsThePpveLineOfTheDataType() throws Exception {
		BasicISCobolSettings settings = new BasicISCobolSettings();
		// Zeile 0 (Kunden) "n", Zeile 1 (Fahrzeuge) "j", Zeile 9 (Reifenlager) "j"
		assertEquals(2, settings.getCompanyNumber(2, DataType.CUSTOMER));
		assertEquals(1, settings.getCompanyNumber(2, DataType.VEHICLE));
		assertEquals(1, settings.getCompanyNumber(2, DataType.WHEEL_WAREHOUSE));
		assertEquals(2, settings.getCompanyNumber(2, DataType.PROSPECT));
	}

	@Test
	void companiesComeFromTheCompanyDirectory() {
		assertEquals(2, proxy.getFirmen().size());
		assertEquals("Filiale B", proxy.getFirmen().get(1).getBezeichnung());
		assertEquals(4711, proxy.getDmsKdnr());
	}

	@Test
	void employeesAreTheUsersWithEmployeeNumber() {
		assertEquals("ABC", employees.getMitarbeiterByLoginShort(1, "abc").getLogin());
		assertEquals("Anna Beispiel", employees.getValidMitarbeiters(1).get(0).getFullName());
		assertEquals(1, employees.getValidMitarbeiters(1).size());
	}
}
