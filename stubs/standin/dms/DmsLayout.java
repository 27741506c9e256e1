/*
 * Stand-in einer DMS-Installation (nicht das Produkt des Herstellers): legt die Verzeichnisse,
 * version.dat, Konfigurationsdateien und den Stand-in des Client-Installers an, die ISCobolDMSEngine bzw.
 * ACUDMSEngine prüfen, für ACU zusätzlich den Stand-in wrun32.exe, und schreibt Stand-in-Datendateien.
 */
package standin.dms;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public final class DmsLayout {

	private DmsLayout() {
	}

	private static void version(Path file, int... parts) throws IOException {
		Files.createDirectories(file.getParent());
		try (OutputStream os = Files.newOutputStream(file); DataOutputStream out = new DataOutputStream(os)) {
			for (int i = 0; i < 6; i++) {
				out.writeInt(i < parts.length ? parts[i] : 0);
			}
		}
	}

	private static void dirs(Path base, String... names) throws IOException {
		for (String name : names) {
			Files.createDirectories(base.resolve(name));
		}
	}

	private static void common(Path dms, int... version) throws IOException {
		dirs(dms, "bin", "tmp", "dokument", "config", "pan");
		for (String pan : List.of("r6.pan", "f6.pan", "kfzadmi.pan")) {
			Files.writeString(dms.resolve("pan").resolve(pan), "");
		}
		Files.writeString(dms.resolve("sp2.cfg"), "SP2FONT Arial\r\n");
		Files.writeString(dms.resolve("qpr.cfg"), "");
		Files.writeString(dms.resolve("CBLCONFI"), "FILE_PREFIX daten\r\n");
		version(dms.resolve("version.dat"), version);
		// Programmdateien, nach denen die SMS-Jobs fragen (die Programme selbst stehen in Programs)
		for (String cob : List.of("GetTermine.cob", "GetGeburtstage.cob")) {
			Files.writeString(dms.resolve(cob), "");
		}
		// Stand-in des Client-Installers: "--getVersions" nennt die Version des mitgelieferten Clients
		Path client = Files.createDirectories(dms.resolve("setup").resolve("client"));
		Files.writeString(client.resolve("client.version"), version[0] + "." + version[1] + "." + version[2] + "\n");
		Path installer = client.resolve("installer.exe");
		Files.writeString(installer, "#!/bin/sh\n# Stand-in des Client-Installers (nicht das Produkt des Herstellers)\n[ \"$1\" = \"--getVersions\" ] || exit 1\n"
				+ "printf '{\"javaClient\":\"%s\"}\\n' \"$(cat \"$(dirname \"$0\")/client.version\")\"\n");
		installer.toFile().setExecutable(true);
	}

	/**
	 * isCOBOL-Installation in der CPS-Struktur: liefert dms.path (&lt;cps&gt;/product/kfz3000);
	 * die Datendateien liegen in &lt;cps&gt;/db/data/ctree/data
	 */
	public static Path isCobol(Path cps, int... version) throws IOException {
		Path dms = cps.resolve("product").resolve("kfz3000");
		common(dms, version);
		dirs(dms, "lib");
		dirs(cps, "data/kfz3000/dokument", "db/data/ctree/data/psa/speeder", "db/program/c-treeRTG v3.0.2");
		return dms;
	}

	/**
	 * ACU-Installation: dms.path mit daten/ (Datendateien und version.dat) und dem Stand-in
	 * wrun32.exe, der die Stand-in-Programme mit der Java-Laufzeit dieses Prozesses startet
	 */
	public static Path acu(Path dms, int... version) throws IOException {
		common(dms, version);
		dirs(dms, "daten/psa/speeder");
		version(dms.resolve("daten").resolve("version.dat"), version);
		Path wrun = dms.resolve("wrun32.exe");
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		// Die Stand-in-Programme brauchen nur ihre eigenen Klassen und org.json
		String classpath = location(AcuRun.class) + File.pathSeparator + location(org.json.JSONObject.class);
		Files.writeString(wrun, "#!/bin/sh\n# Stand-in der ACU-Laufzeit (nicht das Produkt des Herstellers)\nexec \"" + java + "\" -cp \"" + classpath
				+ "\" standin.dms.AcuRun \"$@\"\n");
		wrun.toFile().setExecutable(true);
		return dms;
	}

	private static String location(Class<?> type) {
		try {
			return Paths.get(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Schreibt eine Datendatei: je Satz eine Zeile "FELD=Wert" mit Tabulatoren zwischen den Feldern
	 */
	public static void records(Path dataDir, String file, String... records) throws IOException {
		Files.createDirectories(dataDir);
		Files.write(dataDir.resolve(file.toLowerCase() + ".dat"), List.of(records), Charset.forName("cp1252"));
	}

	/**
	 * Legt eine Installation mit einer Firma (1), ihrer Anschrift und einem Benutzer an:
	 * <code>DmsLayout iscobol &lt;cps-Verzeichnis&gt;</code> oder <code>DmsLayout acu &lt;dms-Verzeichnis&gt;</code>;
	 * gibt den Wert für dms.path aus.
	 */
	public static void main(String[] args) throws IOException {
		if (args.length != 2 || !List.of("iscobol", "acu").contains(args[0])) {
			System.out.println("Aufruf: DmsLayout iscobol <cps-Verzeichnis> | acu <dms-Verzeichnis>");
			System.exit(1);
		}
		Path target = Paths.get(args[1]).toAbsolutePath();
		boolean acu = "acu".equals(args[0]);
		Path dms = acu ? acu(target, 7, 33, 0, 0, 0, 1) : isCobol(target, 7, 33, 0, 0, 0, 1);
		Path data = acu ? dms.resolve("daten") : target.resolve("db/data/ctree/data");
		records(data, "ppmo", "PPMO-FIRMA=1\tPPMO-ANW1=Autohaus\tPPMO-HAUPTBETR=1\tPPMO-KDNR=1\tPPMO-AHEL=DEMO\tPPMO-MODULE=JJJJ");
		records(data, "verw-1", "VERW-NR=1\tVERW-FNAME1A=Autohaus Demo\tVERW-STRASSE=Hauptstra\u00dfe 1\tVERW-PLZ=10115\tVERW-ORT=Berlin");
		records(data, "benu-1", "BENU-BENU=ADM\tBENU-PASSWORT=demo\tBENU-NAME=Administrator\tBENU-ADMIN=J\tBENU-MA-NR=1");
		System.out.println(dms);
	}
}
