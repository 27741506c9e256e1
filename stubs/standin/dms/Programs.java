/*
 * Stand-in der COBOL-Programme des DMS (nicht das Produkt des Herstellers). Jedes Programm rechnet
 * über den Stand-in-Datendateien (Datei "ppmo", je Firma "verw-<firma>", "benu-<firma>",
 * "adre-<firma>", "kfzs-<firma>", "term-<firma>", "herst-<firma>" ...) und seinen Parametern;
 * Rückgabewert 0 ist Erfolg, 4 "keine Daten", sonst ein Fehlerstatus. Die Parameter folgen den
 * Aufrufen in de.pridanex.core.dms.cobol.AbstractCobolProxy und den CobolLink-Klassen.
 */
package standin.dms;

import com.iscobol.java.StopRunAsException;
import com.iscobol.types.CobolVar;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Programs {

	/**
	 * Ein COBOL-Programm mit seiner LINKAGE
	 */
	public interface Program {
		int run(CobolVar[] p) throws StopRunAsException;
	}

	static final Charset CHARSET = Charset.forName("cp1252");
	static final DateTimeFormatter DDMMYYYY = DateTimeFormatter.ofPattern("ddMMyyyy");
	static final DateTimeFormatter YYYYMMDD = DateTimeFormatter.ofPattern("yyyyMMdd");

	private static final Map<String, Program> PROGRAMS = new HashMap<>();

	static {
		PROGRAMS.put("001FIRM", Programs::getFirmen);
		PROGRAMS.put("001MODUL", p -> {
			p[0].set(Data.get(ppmo(p[1].toInt()), "PPMO-MODULE"));
			return 0;
		});
		PROGRAMS.put("001PARAM", Programs::getParameter);
		PROGRAMS.put("001KUND", Programs::getKunde);
		PROGRAMS.put("001AUTH", Programs::auth);
		PROGRAMS.put("LOGIN", Programs::login);
		PROGRAMS.put("LOGOUT", Programs::logout);
		PROGRAMS.put("GETHERSTELLER", Programs::getHersteller);
		PROGRAMS.put("001STATS", Programs::getStatus);
		PROGRAMS.put("GETTERMINE", Programs::getTermine);
		PROGRAMS.put("GETGEBURTSTAGE", Programs::getGeburtstage);
		PROGRAMS.put("GETCUSTOMERS", p -> exportAddresses(p, "adre", "ADRE"));
		PROGRAMS.put("GETPROSPECTS", p -> exportAddresses(p, "intr", "INTR"));
		PROGRAMS.put("GETCUSTOMERVEHICLES", Programs::exportVehicles);
		PROGRAMS.put("CREATENETCONNECTFILE", p -> exportSelectedVehicles(p, "KFZS-NETCON"));
		PROGRAMS.put("CREATECARGATEFILE", p -> exportSelectedVehicles(p, "KFZS-VERKAUF"));
		PROGRAMS.put("GENERICREQUEST", GenericRequests::run);
		PROGRAMS.put("FORDONLINEBOOKING", Interfaces::onlineBooking);
		PROGRAMS.put("KFZHYUNDAIWA", Interfaces::workshopAutomation);
		PROGRAMS.put("001FSAR6", Interfaces::fordFsa);
		PROGRAMS.put("001VMIR6", p -> Interfaces.importFile(p, "VMI"));
		PROGRAMS.put("FORDVEHICLEORDERINFO", p -> Interfaces.importFile(p, "VOI"));
		PROGRAMS.put("001OWSR6", p -> Interfaces.importFile(p, "OWS"));
		PROGRAMS.put("001LDSR6", p -> Interfaces.importFile(p, "LDS"));
		PROGRAMS.put("CREATEFORDNACHKONTAKTFILE", Interfaces::fordNachkontakte);
		PROGRAMS.put("002IRIS6", Interfaces::irisImport);
		PROGRAMS.put("001IRIS6", Interfaces::irisExport);
		PROGRAMS.put("SPEEDER", Interfaces::speeder);
		PROGRAMS.put("AUTOPART", Interfaces::autopart);
		PROGRAMS.put("DS-MARIA", Interfaces::dsMaria);
		PROGRAMS.put("UPDATE", Interfaces::update);
		PROGRAMS.put("SRVDUMP", Programs::dump);
		PROGRAMS.put("GETPERSONAL", Programs::getPersonal);
		PROGRAMS.put("001DRUCK", Printing::print);
		PROGRAMS.put("SEATSFTP", Interfaces::seatSftp);
	}

	private Programs() {
	}

	/**
	 * Programm zum Namen (Dateiname ohne Verzeichnis und Endung, Groß-/Kleinschreibung egal)
	 */
	public static Program get(String name) {
		String n = Path.of(name).getFileName().toString();
		int dot = n.lastIndexOf('.');
		return PROGRAMS.get((dot > 0 ? n.substring(0, dot) : n).toUpperCase());
	}

	// Hilfen
	// ======

	static Map<String, String> ppmo(long firma) {
		return Data.find(Data.all("ppmo"), "PPMO-FIRMA", firma);
	}

	static void write(Path file, List<String> lines) {
		try {
			Files.createDirectories(file.toAbsolutePath().getParent());
			Files.write(file, lines, CHARSET);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static void write(Path file, String content) {
		write(file, List.of(content));
	}

	/**
	 * CSV mit Kopfzeile, Trennzeichen ";" und Anführungszeichen
	 */
	static List<String> csv(List<String> columns, List<List<String>> rows) {
		List<String> lines = new ArrayList<>();
		lines.add(String.join(";", columns));
		for (List<String> row : rows) {
			lines.add(row.stream().map(v -> "\"" + v.replace("\"", "\"\"") + "\"").collect(Collectors.joining(";")));
		}
		return lines;
	}

	static LocalDate date(String ddMMyyyy) {
		return LocalDate.parse(ddMMyyyy.strip(), DDMMYYYY);
	}

	// Firmen, Benutzer
	// ================

	/** 001FIRM (X500 Liste): "nn=Bezeichnung;..." aus PPMO und der VERW der Firma */
	private static int getFirmen(CobolVar[] p) {
		List<Map<String, String>> ppmo = Data.all("ppmo");
		ppmo.sort(Data.byNumber("PPMO-FIRMA"));
		StringBuilder sb = new StringBuilder();
		for (Map<String, String> firma : ppmo) {
			long nr = Data.num(firma, "PPMO-FIRMA");
			String name = Data.get(Data.find(Data.all("verw-" + nr), "VERW-NR", 1), "VERW-FNAME1A");
			sb.append(nr).append('=').append(name.isEmpty() ? Data.get(firma, "PPMO-ANW1") : name).append(';');
		}
		p[0].set(sb.toString());
		return 0;
	}

	/** 001PARAM (Firma): schreibt param<firma>.json aus der PARA-Datei der Firma */
	private static int getParameter(CobolVar[] p) {
		int firma = p[0].toInt();
		if (!Data.exists("para-" + firma)) {
			return 35;
		}
		JSONObject result = new JSONObject();
		for (Map<String, String> r : Data.all("para-" + firma)) {
			String wert = Data.get(r, "PARA-WERT");
			result.put(Data.get(r, "PARA-NAME"), wert.matches("-?\\d+") ? (Object) Long.parseLong(wert) : wert);
		}
		write(Data.file("param" + firma + ".json"), result.toString());
		return 0;
	}

	/** 001KUND (Firma, Kunde X30, Kdnr X9): Kunde und Kundennummer des Hauptbetriebs */
	private static int getKunde(CobolVar[] p) {
		List<Map<String, String>> ppmo = Data.all("ppmo");
		ppmo.sort(Data.byNumber("PPMO-FIRMA"));
		Map<String, String> haupt = ppmo.stream().filter(r -> Data.num(r, "PPMO-HAUPTBETR") == Data.num(r, "PPMO-FIRMA")).findFirst()
				.orElse(ppmo.isEmpty() ? null : ppmo.get(0));
		if (haupt == null) {
			return 23;
		}
		p[1].set(Data.get(haupt, "PPMO-AHEL"));
		p[2].set(String.valueOf(Data.num(haupt, "PPMO-KDNR")));
		return 0;
	}

	private static Map<String, String> benutzer(long firma, String bnc, String passwort) {
		Map<String, String> benu = Data.find(Data.all("benu-" + firma), "BENU-BENU", bnc.strip());
		return benu != null && Data.get(benu, "BENU-PASSWORT").equals(passwort.strip()) ? benu : null;
	}

	private static String rolle(Map<String, String> benu) {
		return "J".equalsIgnoreCase(Data.get(benu, "BENU-ADMIN")) ? "A" : Data.get(benu, "BENU-ROLLE").isEmpty() ? "B" : Data.get(benu, "BENU-ROLLE");
	}

	/** 001AUTH (Name X35, Kürzel X6, Passwort X20, Rolle X1, Firma) */
	private static int auth(CobolVar[] p) {
		Map<String, String> benu = benutzer(p[4].toLong(), p[1].toString(), p[2].toString());
		if (benu == null) {
			return 1;
		}
		p[0].set(Data.get(benu, "BENU-NAME"));
		p[3].set(rolle(benu));
		return 0;
	}

	/**
	 * LOGIN (Firma, Kürzel, Passwort, Sitzung des Clients, Port, Antwort): legt die Sitzung in
	 * PCT1 an und protokolliert die Anmeldung in PCTL
	 */
	private static int login(CobolVar[] p) {
		long firma = p[0].toLong();
		String bnc = p[1].toString();
		Map<String, String> benu = benutzer(firma, bnc, p[2].toString());
		if (benu == null) {
			p[5].set(new JSONObject().put("meldung", "Benutzer oder Passwort falsch").toString());
			return 1;
		}
		List<Map<String, String>> pct1 = Data.all("pct1-0");
		long nr = Data.max(pct1, "PCT1-NR") + 1;
		Map<String, String> sitzung = new LinkedHashMap<>();
		sitzung.put("PCT1-NR", String.valueOf(nr));
		sitzung.put("PCT1-SESSION", p[3].toString());
		sitzung.put("PCT1-PORT", p[4].toString());
		sitzung.put("PCT1-FIRMA", String.valueOf(firma));
		sitzung.put("PCT1-BENU", bnc);
		pct1.add(sitzung);
		Data.save("pct1-0", pct1);

		List<Map<String, String>> pctl = Data.all("pctl-0");
		Map<String, String> protokoll = new LinkedHashMap<>();
		protokoll.put("PCTL-NR", String.valueOf(Data.max(pctl, "PCTL-NR") + 1));
		protokoll.put("PCTL-BNC", bnc);
		protokoll.put("PCTL-DATUM", LocalDate.now().format(YYYYMMDD));
		protokoll.put("PCTL-FIRMA", String.valueOf(firma));
		protokoll.put("PCTL-STATION", p[3].toString());
		pctl.add(protokoll);
		Data.save("pctl-0", pctl);

		p[5].set(new JSONObject().put("name", Data.get(benu, "BENU-NAME")).put("rolle", rolle(benu)).put("maNr", Data.num(benu, "BENU-MA-NR"))
				.put("sitzung", String.valueOf(nr)).toString());
		return 0;
	}

	/** LOGOUT (Firma, Sitzung, Meldung): entfernt die Sitzung aus PCT1 */
	private static int logout(CobolVar[] p) {
		List<Map<String, String>> pct1 = Data.all("pct1-0");
		Map<String, String> sitzung = Data.find(pct1, "PCT1-NR", p[1].toString());
		if (sitzung == null || !Data.same(sitzung.get("PCT1-FIRMA"), p[0].toString())) {
			p[2].set("Sitzung " + p[1] + " ist nicht angemeldet");
			return 23;
		}
		pct1.remove(sitzung);
		Data.save("pct1-0", pct1);
		return 0;
	}

	/**
	 * GETPERSONAL (Firma, Datum yyyyMMdd oder 00000000, Datei, Meldung): die Benutzer der Firma mit
	 * Mitarbeiternummer als JSON-Liste der Mitarbeiter (CDS-ID aus BENU-CDSID, Lieferschein-Benachrichtigung
	 * aus BENU-LIEFERSCHEIN=J)
	 */
	private static int getPersonal(CobolVar[] p) {
		int firma = p[0].toInt();
		JSONArray result = new JSONArray();
		for (Map<String, String> benu : Data.all("benu-" + firma)) {
			if (Data.num(benu, "BENU-MA-NR") > 0) {
				result.put(new JSONObject().put("id", Data.num(benu, "BENU-MA-NR")).put("companyCode", firma).put("login", Data.get(benu, "BENU-BENU"))
						.put("fullName", Data.get(benu, "BENU-NAME")).putOpt("manufacturerFordCDSId", Data.get(benu, "BENU-CDSID").isEmpty() ? null : Data.get(benu, "BENU-CDSID"))
						.put("notificationDeliveryNotes", "J".equalsIgnoreCase(Data.get(benu, "BENU-LIEFERSCHEIN"))));
			}
		}
		write(Data.file(p[2].toString()), result.toString());
		return 0;
	}

	/** GETHERSTELLER (Firma, Antwort): Hersteller der Firma (Code, interne Kennung der Marke, Werkstattbereich) als JSON-Liste */
	private static int getHersteller(CobolVar[] p) {
		JSONArray result = new JSONArray();
		for (Map<String, String> h : Data.all("herst-" + p[0].toInt())) {
			result.put(new JSONObject().put("code", Data.get(h, "HERST-CODE")).put("interne-kennung", Data.get(h, "HERST-KENNUNG"))
					.put("bereich-werkstatt", Data.num(h, "HERST-BEREICH-WERKSTATT")).put("bezeichnung", Data.get(h, "HERST-BEZ")));
		}
		p[1].set(result.toString());
		return 0;
	}

	/** 001STATS (Firma, Antwort): Anzahl Kunden, Fahrzeuge, offene Aufträge und Sitzungen */
	private static int getStatus(CobolVar[] p) {
		int firma = p[0].toInt();
		if (ppmo(firma) == null) {
			return 23;
		}
		long offen = Data.all("auko-" + firma).stream().filter(a -> !"A".equalsIgnoreCase(Data.get(a, "AUKO-STATUS"))).count();
		long sitzungen = Data.all("pct1-0").stream().filter(s -> Data.same(s.get("PCT1-FIRMA"), String.valueOf(firma))).count();
		p[1].set(new JSONObject().put("kunden", Data.all("adre-" + firma).size()).put("fahrzeuge", Data.all("kfzs-" + firma).size())
				.put("auftraegeOffen", offen).put("sitzungen", sitzungen).toString());
		return 0;
	}

	// SMS
	// ===

	/**
	 * GETTERMINE (Datei, Datum ddMMyyyy, Firma, Meldung): Termine des Tages aus TERM mit
	 * Erinnerungskennzeichen, Telefonnummer und Zeitpunkt der Erinnerung (am Vortag,
	 * TERM-ERIN-UHR HHmm)
	 */
	private static int getTermine(CobolVar[] p) {
		LocalDate tag = date(p[1].toString());
		int firma = p[2].toInt();
		List<List<String>> rows = new ArrayList<>();
		for (Map<String, String> t : Data.all("term-" + firma)) {
			if (!Data.get(t, "TERM-DATUM").equals(tag.format(YYYYMMDD))) {
				continue;
			}
			Map<String, String> kunde = Data.find(Data.all("adre-" + firma), "ADRE-NR", Data.get(t, "TERM-KDNR"));
			String uhr = Data.get(t, "TERM-ERIN-UHR").isEmpty() ? "1800" : Data.get(t, "TERM-ERIN-UHR");
			String text = String.format("Erinnerung: Ihr Termin am %s um %s Uhr", tag.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")),
					Data.get(t, "TERM-UHR"));
			rows.add(List.of(Data.get(t, "TERM-SMS").isEmpty() ? "n" : Data.get(t, "TERM-SMS"), Data.get(kunde, "ADRE-MOBIL"),
					tag.minusDays(1).format(YYYYMMDD) + uhr, text, Data.get(t, "TERM-KDNR")));
		}
		if (rows.isEmpty()) {
			p[3].set("Keine Termine am " + p[1]);
			return 4;
		}
		write(Data.file(p[0].toString()), csv(List.of("TBUC-SMS-ERIN", "SMS-TEL", "SMS-ZEITSTEMPEL", "SMS-TEXT", "TBUC-KDNR"), rows));
		return 0;
	}

	/**
	 * GETGEBURTSTAGE (Datei, Datum ddMMyyyy, Firma, Meldung): Kunden (Satzart 1) und
	 * Interessenten (2), die an diesem Tag Geburtstag haben und SMS erhalten
	 */
	private static int getGeburtstage(CobolVar[] p) {
		LocalDate tag = date(p[1].toString());
		int firma = p[2].toInt();
		String zeit = Data.get(ppmo(firma), "PPMO-SMS-ZEIT").isEmpty() ? "0900" : Data.get(ppmo(firma), "PPMO-SMS-ZEIT");
		List<List<String>> rows = new ArrayList<>();
		String[][] arten = { { "adre", "ADRE", "1" }, { "intr", "INTR", "2" } };
		for (String[] art : arten) {
			for (Map<String, String> a : Data.all(art[0] + "-" + firma)) {
				String geb = Data.get(a, art[1] + "-GEBDAT");
				if (geb.length() == 8 && geb.substring(4).equals(tag.format(DateTimeFormatter.ofPattern("MMdd")))
						&& !"N".equalsIgnoreCase(Data.get(a, art[1] + "-SMS"))) {
					rows.add(List.of(art[2], Data.get(a, art[1] + "-ID"), Data.get(a, art[1] + "-MOBIL"), zeit,
							"Alles Gute zum Geburtstag, " + Data.get(a, art[1] + "-VORNAME") + " " + Data.get(a, art[1] + "-NAME") + "!"));
				}
			}
		}
		if (rows.isEmpty()) {
			p[3].set("Keine Geburtstage am " + p[1]);
			return 4;
		}
		write(Data.file(p[0].toString()), csv(List.of("SMS-SATZART", "SMS-ID", "SMS-TELA", "SMS-ZEIT", "SMS-TEXT"), rows));
		return 0;
	}

	// Exporte
	// =======

	/** Weitere Adressfelder des Exports, je Satz aus dem gleichnamigen Feld */
	private static final List<String> ADDRESS_COLUMNS = List.of("KENNUNG", "NAME1", "NAME2", "STRASSE", "PLZ", "ORT", "TELEFON-MOBIL",
			"TELEFON-GESCHAEFT", "TELEFON-PRIVAT", "FAX", "EMAIL");

	/**
	 * GETCUSTOMERS/GETPROSPECTS (Firma, Datum yyyyMMdd oder 0, Datei, Meldung): Adressen, die ab
	 * dem Datum angelegt oder geändert wurden
	 */
	private static int exportAddresses(CobolVar[] p, String file, String prefix) {
		int firma = p[0].toInt();
		long seit = Long.parseLong(p[1].toString().isBlank() ? "0" : p[1].toString().strip());
		List<List<String>> rows = new ArrayList<>();
		for (Map<String, String> a : Data.all(file + "-" + firma)) {
			if (Math.max(Data.num(a, prefix + "-ANLDAT"), Data.num(a, prefix + "-AENDAT")) < seit) {
				continue;
			}
			String anl = Data.get(a, prefix + "-ANLDAT");
			List<String> row = new ArrayList<>(List.of(Data.get(a, prefix + "-ID"), Data.get(a, prefix + "-NR"),
					anl.length() == 8 ? LocalDate.parse(anl, YYYYMMDD).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")) : "",
					Data.get(a, prefix + "-ANL-UHR")));
			for (String column : ADDRESS_COLUMNS) {
				row.add(Data.get(a, prefix + "-" + column));
			}
			rows.add(row);
		}
		List<String> header = new ArrayList<>(List.of("ID", "KDNR", "ANLAGE-AM-DATUM", "ANLAGE-AM-UHRZEIT"));
		header.addAll(ADDRESS_COLUMNS);
		write(Data.file(p[2].toString()), csv(header, rows));
		return 0;
	}

	private static JSONObject withoutPrefix(Map<String, String> record, String prefix) {
		JSONObject o = new JSONObject();
		record.forEach((k, v) -> o.put(k.startsWith(prefix + "-") ? k.substring(prefix.length() + 1) : k, v.strip()));
		return o;
	}

	/** GETCUSTOMERVEHICLES (Firma, Datum, Datei, Meldung): Fahrzeuge mit Neuwagendaten als JSON */
	private static int exportVehicles(CobolVar[] p) {
		int firma = p[0].toInt();
		List<Map<String, String>> ngwa = Data.all("ngwa-" + firma);
		JSONArray result = new JSONArray();
		for (Map<String, String> k : Data.all("kfzs-" + firma)) {
			JSONObject vehicle = new JSONObject().put("KFZS", withoutPrefix(k, "KFZS"));
			Map<String, String> n = Data.find(ngwa, "NGWA-UID", Data.get(k, "KFZS-UID"));
			vehicle.put("NGWA", n == null ? JSONObject.NULL : withoutPrefix(n, "NGWA"));
			result.put(vehicle);
		}
		write(Data.file(p[2].toString()), result.toString());
		return 0;
	}

	/** Fahrzeuge mit Kennzeichen "J" im Feld als CSV (Firma, Datei, Meldung); 4 = keine */
	private static int exportSelectedVehicles(CobolVar[] p, String flag) {
		List<List<String>> rows = new ArrayList<>();
		for (Map<String, String> k : Data.all("kfzs-" + p[0].toInt())) {
			if ("J".equalsIgnoreCase(Data.get(k, flag))) {
				rows.add(List.of(Data.get(k, "KFZS-UID"), Data.get(k, "KFZS-FAHRGEST"), Data.get(k, "KFZS-MARKE"), Data.get(k, "KFZS-MODELL"),
						Data.get(k, "KFZS-PREIS")));
			}
		}
		if (rows.isEmpty()) {
			p[2].set("Keine Fahrzeuge f\u00fcr den Export");
			return 4;
		}
		write(Data.file(p[1].toString()), csv(List.of("UID", "FAHRGEST", "MARKE", "MODELL", "PREIS"), rows));
		return 0;
	}

	/** SRVDUMP (Datei X40, Ausgabe X256): alle Sätze der Datei; 35 = Datei fehlt */
	private static int dump(CobolVar[] p) {
		String file = p[0].toString();
		if (!Data.exists(file)) {
			return 35;
		}
		List<String> lines = new ArrayList<>();
		for (Map<String, String> r : Data.all(file)) {
			lines.add(r.entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining("\t")));
		}
		write(Data.file(p[1].toString()), lines);
		return 0;
	}

	static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
	}
}
