/*
 * Stand-in der Schnittstellenprogramme des DMS (nicht das Produkt des Herstellers): Terminbuchung,
 * Nachkontakte des Würth-Callcenters,
 * Kunden-/Fahrzeugsuche der Werkstattanbindung,
 * Importe und Exporte der Herstellerschnittstellen und das Update-Programm. Sie rechnen über den
 * Stand-in-Datendateien (TERM, TEIL, KFZS ...) und den übergebenen Dateien; jeder Import wird in
 * der Datei "impp-<firma>" protokolliert.
 */
package standin.dms;

import com.iscobol.types.CobolVar;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Interfaces {

	private Interfaces() {
	}

	private static List<String> lines(Path file) {
		try {
			return Files.readAllLines(file, Programs.CHARSET);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void protokoll(int firma, String art, Path file, int saetze) {
		List<Map<String, String>> impp = Data.all("impp-" + firma);
		Map<String, String> r = new LinkedHashMap<>();
		r.put("IMPP-NR", String.valueOf(Data.max(impp, "IMPP-NR") + 1));
		r.put("IMPP-ART", art);
		r.put("IMPP-DATEI", file.getFileName().toString());
		r.put("IMPP-SAETZE", String.valueOf(saetze));
		r.put("IMPP-ZEIT", Programs.now());
		impp.add(r);
		Data.save("impp-" + firma, impp);
	}

	/** Import (Firma, Datei, Meldung): übernimmt die Zeilen der Datei; 35 = Datei fehlt, 51 = keine Sätze */
	static int importFile(CobolVar[] p, String art) {
		Path file = Data.file(p[1].toString());
		if (!Files.isRegularFile(file)) {
			p[2].set("Datei " + file + " nicht gefunden");
			return 35;
		}
		int saetze = (int) lines(file).stream().filter(l -> !l.isBlank()).count();
		if (saetze == 0) {
			p[2].set("Datei " + file.getFileName() + " enthält keine Sätze");
			return 51;
		}
		protokoll(p[0].toInt(), art, file, saetze);
		return 0;
	}

	/** 002IRIS6 (Firma, Herstellercode, Datei relativ zum DMS-Pfad, Meldung) */
	static int irisImport(CobolVar[] p) {
		Path file = Data.file(p[2].toString());
		if (!Files.isRegularFile(file)) {
			p[3].set("Datei " + file + " nicht gefunden");
			return 35;
		}
		protokoll(p[0].toInt(), "IRIS-" + p[1], file, (int) lines(file).stream().filter(l -> !l.isBlank()).count());
		return 0;
	}

	/**
	 * 001IRIS6 (Firma, Herstellercode, Modus, Bestandsdatei, Veränderungsdatei, Meldung): Teile
	 * des Herstellers als XML-Elemente part ohne Wurzel; die Veränderung enthält die heute geänderten, leer, wenn keins
	 * geändert wurde. 51 = keine Teile.
	 */
	private static String xml(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static int irisExport(CobolVar[] p) {
		int firma = p[0].toInt();
		String hc = p[1].toString();
		List<String> bestand = new ArrayList<>();
		List<String> veraenderung = new ArrayList<>();
		String heute = LocalDate.now().format(Programs.YYYYMMDD);
		for (Map<String, String> t : Data.all("teil-" + firma)) {
			if (Data.same(t.get("TEIL-HC"), hc)) {
				String line = "<part><partNumber>" + xml(Data.get(t, "TEIL-NR")) + "</partNumber><description>" + xml(Data.get(t, "TEIL-BEZ"))
						+ "</description><quantity>" + xml(Data.get(t, "TEIL-BESTAND")) + "</quantity></part>";
				bestand.add(line);
				if (heute.equals(Data.get(t, "TEIL-AENDAT"))) {
					veraenderung.add(line);
				}
			}
		}
		if (bestand.isEmpty()) {
			p[5].set("Keine Teile f\u00fcr Hersteller " + hc);
			return 51;
		}
		String name = "iris-" + firma + "-" + p[2] + "-" + System.nanoTime();
		Programs.write(Data.file(name + "-bestand.xml"), bestand);
		p[3].set(name + "-bestand.xml");
		Programs.write(Data.file(name + "-veraenderung.xml"), veraenderung);
		p[4].set(name + "-veraenderung.xml");
		return 0;
	}

	/** Werkstattstunden der Online-Terminbuchung: je volle Stunde ein Termin, Montag bis Freitag */
	private static final int OSB_ERSTE_STUNDE = 8, OSB_LETZTE_STUNDE = 16;

	private static boolean belegt(List<Map<String, String>> term, LocalDateTime slot) {
		String datum = slot.format(Programs.YYYYMMDD), uhr = slot.format(DateTimeFormatter.ofPattern("HHmm"));
		return term.stream().anyMatch(t -> datum.equals(Data.get(t, "TERM-DATUM")) && uhr.equals(Data.get(t, "TERM-UHR")));
	}

	private static boolean werkstattzeit(LocalDateTime slot) {
		return slot.getDayOfWeek().getValue() <= 5 && slot.getHour() >= OSB_ERSTE_STUNDE && slot.getHour() <= OSB_LETZTE_STUNDE
				&& slot.getMinute() == 0;
	}

	/**
	 * FordOnlineBooking (Aktion, Firma, Daten, Antwort): getAvailability (Daten:
	 * "Terminart|Beginn|Ende|Optionen", Zeiten yyyy-MM-dd'T'HH:mm:ss) liefert den Namen einer Datei
	 * mit den freien Stunden zwischen Beginn und Ende, 64 = Zeitraum ungültig; createAppointment
	 * (Daten: Name der Anfragedatei mit "appointmentDate") legt einen Termin in TERM an und liefert
	 * ihn als JSON, 71 = Zeit nicht frei; cancelAppointment (Daten: Terminnummer) storniert ihn:
	 * 99 = nicht gefunden, 73 = bereits zugewiesen.
	 */
	static int onlineBooking(CobolVar[] p) {
		int firma = p[1].toInt();
		String data = p[2].toString();
		List<Map<String, String>> term = Data.all("term-" + firma);
		switch (p[0].toString()) {
		case "getAvailability": {
			String[] felder = data.split("\\|", -1);
			LocalDateTime beginn, ende;
			try {
				beginn = LocalDateTime.parse(felder[1]);
				ende = LocalDateTime.parse(felder[2]);
			} catch (RuntimeException e) {
				p[3].set("Ungültige Anfrage " + data);
				return 64;
			}
			if (!ende.isAfter(beginn)) {
				p[3].set("Das Ende liegt nicht nach dem Beginn");
				return 64;
			}
			JSONArray frei = new JSONArray();
			for (LocalDateTime slot = beginn.truncatedTo(ChronoUnit.HOURS); slot.isBefore(ende); slot = slot.plusHours(1)) {
				if (!slot.isBefore(beginn) && werkstattzeit(slot) && !belegt(term, slot)) {
					frei.put(new JSONObject().put("start", slot.toString() + ":00").put("end", slot.plusHours(1).toString() + ":00"));
				}
			}
			String name = "osb-" + firma + "-" + System.nanoTime() + ".json";
			Programs.write(Data.file(name), new JSONObject().put("appointmentType", felder[0]).put("availableSlots", frei).toString());
			p[3].set(name);
			return 0;
		}
		case "createAppointment": {
			Path requestFile = Data.file(data);
			if (!Files.isRegularFile(requestFile)) {
				p[3].set("Anfragedatei nicht gefunden");
				return 35;
			}
			JSONObject request = new JSONObject(String.join("", lines(requestFile)));
			LocalDateTime slot = LocalDateTime.parse(request.getString("appointmentDate"));
			if (!werkstattzeit(slot) || belegt(term, slot)) {
				p[3].set("Der Termin " + slot + " ist nicht frei");
				return 71;
			}
			long nr = Data.max(term, "TERM-NR") + 1;
			Map<String, String> t = new LinkedHashMap<>();
			t.put("TERM-NR", String.valueOf(nr));
			t.put("TERM-DATUM", slot.format(Programs.YYYYMMDD));
			t.put("TERM-UHR", slot.format(DateTimeFormatter.ofPattern("HHmm")));
			t.put("TERM-KDNR", "0");
			t.put("TERM-QUELLE", "OSB");
			t.put("TERM-REFERENZ", request.optString("bookingReferenceNumber"));
			term.add(t);
			Data.save("term-" + firma, term);
			p[3].set(new JSONObject().put("appointmentsIdentifier", String.valueOf(nr)).put("appointmentDate", slot.toString() + ":00").toString());
			return 0;
		}
		case "cancelAppointment": {
			Map<String, String> t = Data.find(term, "TERM-NR", data);
			if (t == null) {
				p[3].set("Termin " + data + " nicht gefunden");
				return 99;
			}
			if ("Z".equalsIgnoreCase(Data.get(t, "TERM-STATUS"))) {
				p[3].set("Termin " + data + " ist bereits zugewiesen");
				return 73;
			}
			term.remove(t);
			Data.save("term-" + firma, term);
			return 0;
		}
		default:
			p[3].set("Unbekannte Aktion " + p[0]);
			return 98;
		}
	}

	private static final String[] KUNDE = { "NR", "KUNDENART", "ANREDE", "TITEL", "VORNAME", "NAME", "NAME2", "NAME3", "STRASSE", "PLZ", "ORT",
			"LAND", "TELP", "TELG", "MOBIL", "FAX", "EMAIL", "GEBDAT", "SPRACHE", "USTIDNR", "ANSPRECHPARTNER", "BRIEFANREDE", "DATENSCHUTZ",
			"DATENSCHUTZ-DATUM", "WERBUNG-POST", "WERBUNG-TEL", "WERBUNG-EMAIL", "WERBUNG-SMS", "KUNDE-SEIT", "LETZTER-BESUCH", "KUNDENGRUPPE",
			"RABATTGRUPPE", "ZAHLUNGSART", "SPERRE", "BETREUER", "FILIALE", "BEMERKUNG", "AENDDAT", "GELOESCHT" };
	private static final String[] FAHRZEUG = { "UID", "FAHRGEST", "KENNZ", "HC", "MODELL", "TYP", "MOTORCODE", "FARBE", "ERSTZUL", "AUSLIEFERUNG",
			"KM-STAND", "KM-DATUM", "HU", "INSPEKTION", "GARANTIE-ENDE", "BEMERKUNG" };

	private static String feld(Map<String, String> record, String field) {
		return Data.get(record, field).replace("\\", "\\\\").replace("|", "\\p").replace("\n", "\\n").replace("\r", "\\r");
	}

	/**
	 * kfzHyundaiWA (Aktion, Firma, Daten, Antwort): GETCUSTVEH sucht Fahrzeuge mit Halter nach
	 * "FIN|Kennzeichen|Kundenname|Herstellercode" und liefert den Namen einer Datei mit je Fahrzeug
	 * einer Zeile aus 39 Kunden- und 16 Fahrzeugfeldern, getrennt durch "|"
	 */
	static int workshopAutomation(CobolVar[] p) {
		if (!"GETCUSTVEH".equals(p[0].toString())) {
			p[3].set("Unbekannte Aktion " + p[0]);
			return 98;
		}
		int firma = p[1].toInt();
		String[] suche = (p[2].toString() + "|||").split("\\|", -1);
		List<Map<String, String>> adre = Data.all("adre-" + firma);
		List<String> lines = new ArrayList<>();
		for (Map<String, String> k : Data.all("kfzs-" + firma)) {
			Map<String, String> halter = Data.find(adre, "ADRE-NR", Data.get(k, "KFZS-KDNR"));
			boolean treffer = (!suche[0].isBlank() && suche[0].equalsIgnoreCase(Data.get(k, "KFZS-FAHRGEST")))
					|| (!suche[1].isBlank() && suche[1].equalsIgnoreCase(Data.get(k, "KFZS-KENNZ")))
					|| (!suche[2].isBlank() && Data.get(halter, "ADRE-NAME").toLowerCase().contains(suche[2].toLowerCase()));
			if (halter == null || !treffer || (!suche[3].isBlank() && !suche[3].equalsIgnoreCase(Data.get(k, "KFZS-HC")))) {
				continue;
			}
			List<String> felder = new ArrayList<>();
			for (String f : KUNDE) {
				felder.add(feld(halter, "ADRE-" + f));
			}
			for (String f : FAHRZEUG) {
				felder.add(feld(k, "KFZS-" + f));
			}
			// Das letzte Feld darf nicht leer sein, sonst fehlt es beim Zerlegen der Zeile
			if (felder.get(felder.size() - 1).isEmpty()) {
				felder.set(felder.size() - 1, "-");
			}
			lines.add(String.join("|", felder));
		}
		String name = "wa-" + firma + "-" + System.nanoTime() + ".txt";
		Programs.write(Data.file(name), lines);
		p[3].set(name);
		return 0;
	}

	/** 001FSAR6 (Firma, Auftrag, FIN, Erfolg J/N, Text, Meldung): legt das FSA-Ergebnis zum Auftrag ab */
	static int fordFsa(CobolVar[] p) {
		int firma = p[0].toInt();
		List<Map<String, String>> fsa = Data.all("fsa-" + firma);
		Map<String, String> r = Data.find(fsa, "FSA-AUFTRAG", p[1].toString());
		if (r == null) {
			r = new LinkedHashMap<>();
			fsa.add(r);
		}
		r.put("FSA-AUFTRAG", p[1].toString());
		r.put("FSA-FIN", p[2].toString());
		r.put("FSA-OK", p[3].toString());
		r.put("FSA-TEXT", p[4].toString());
		r.put("FSA-ZEIT", Programs.now());
		Data.save("fsa-" + firma, fsa);
		return 0;
	}

	/**
	 * createFordNachkontaktFile (seit Datum yyyyMMdd, seit Uhrzeit HHmmsshh, Meldung): legt die
	 * Nachkontakte für das Würth-Callcenter in transfer/interfaces/X/ford-wuerth-nachkontakt ab,
	 * "service" mit den seitdem abgeschlossenen Aufträgen (AUKO-STATUS "A"), "verkauf" mit den
	 * seit dem Tag ausgelieferten Fahrzeugen aller Firmen; 35 = Verzeichnis fehlt.
	 */
	static int fordNachkontakte(CobolVar[] p) {
		Path ziel = Data.root().resolve("transfer").resolve("interfaces").resolve("X").resolve("ford-wuerth-nachkontakt");
		if (!Files.isDirectory(ziel.resolve("service")) || !Files.isDirectory(ziel.resolve("verkauf"))) {
			p[2].set("Verzeichnis " + ziel + " fehlt");
			return 35;
		}
		long seitTag = Long.parseLong(p[0].toString().strip());
		long seit = seitTag * 100_000_000L + Long.parseLong(p[1].toString().strip());
		List<String> service = new ArrayList<>(List.of("FIRMA;AUFTRAG;KDNR;NAME;VORNAME;TELEFON;KENNZEICHEN;DATUM"));
		List<String> verkauf = new ArrayList<>(List.of("FIRMA;FAHRGEST;KDNR;NAME;VORNAME;TELEFON;MODELL;AUSLIEFERUNG"));
		for (Map<String, String> firma : Data.all("ppmo")) {
			long nr = Data.num(firma, "PPMO-FIRMA");
			List<Map<String, String>> adre = Data.all("adre-" + nr);
			for (Map<String, String> a : Data.all("auko-" + nr)) {
				if ("A".equalsIgnoreCase(Data.get(a, "AUKO-STATUS")) && Data.num(a, "AUKO-AEN-DAT") * 100_000_000L + Data.num(a, "AUKO-AEN-UHR") >= seit) {
					service.add(kontakt(nr, Data.get(a, "AUKO-NR"), Data.find(adre, "ADRE-NR", Data.get(a, "AUKO-KDNR")), Data.get(a, "AUKO-KDNR"),
							Data.get(a, "AUKO-KENNZ"), Data.get(a, "AUKO-AEN-DAT")));
				}
			}
			for (Map<String, String> k : Data.all("kfzs-" + nr)) {
				if (Data.num(k, "KFZS-AUSLIEFERUNG") > seitTag) {
					verkauf.add(kontakt(nr, Data.get(k, "KFZS-FAHRGEST"), Data.find(adre, "ADRE-NR", Data.get(k, "KFZS-KDNR")), Data.get(k, "KFZS-KDNR"),
							Data.get(k, "KFZS-MODELL"), Data.get(k, "KFZS-AUSLIEFERUNG")));
				}
			}
		}
		String name = "NACHKONTAKT_" + Programs.now() + ".csv";
		if (service.size() > 1) {
			Programs.write(ziel.resolve("service").resolve(name), service);
		}
		if (verkauf.size() > 1) {
			Programs.write(ziel.resolve("verkauf").resolve(name), verkauf);
		}
		return 0;
	}

	private static String kontakt(long firma, String vorgang, Map<String, String> kunde, String kdnr, String merkmal, String datum) {
		String telefon = Data.get(kunde, "ADRE-MOBIL").isEmpty() ? Data.get(kunde, "ADRE-TELP") : Data.get(kunde, "ADRE-MOBIL");
		return String.join(";", String.valueOf(firma), vorgang, kdnr, Data.get(kunde, "ADRE-NAME"), Data.get(kunde, "ADRE-VORNAME"), telefon, merkmal,
				datum);
	}

	private static List<String> teile(int firma, String marke, String spalte) {
		List<String> result = new ArrayList<>();
		for (Map<String, String> t : Data.all("teil-" + firma)) {
			if (marke == null || marke.equalsIgnoreCase(Data.get(t, "TEIL-MARKE"))) {
				result.add(Data.get(t, "TEIL-NR") + ";" + Data.get(t, spalte));
			}
		}
		return result;
	}

	/**
	 * SPEEDER (Firma, Marke, Modus, Meldung): Modus 1-4 schreibt die Meldedateien der Marke nach
	 * psa/speeder, Modus 5 übernimmt die Bestellungen aus CDEAPPRO
	 */
	static int speeder(CobolVar[] p) {
		int firma = p[0].toInt();
		String marke = p[1].toString();
		Path dir = Data.dataDir().resolve("psa").resolve("speeder");
		switch (p[2].toString()) {
		case "1":
			Programs.write(dir.resolve("STKVTEI"), teile(firma, marke, "TEIL-BESTAND"));
			Programs.write(dir.resolve("LIGFACTQ"), teile(firma, marke, "TEIL-FAKTURIERT"));
			return 0;
		case "2":
			Programs.write(dir.resolve("STKVTEH"), teile(firma, marke, "TEIL-VERBRAUCH"));
			Programs.write(dir.resolve("LIGFACTQ"), teile(firma, marke, "TEIL-FAKTURIERT"));
			return 0;
		case "3":
			Programs.write(dir.resolve("STOCKMQ"), teile(firma, marke, "TEIL-BESTAND"));
			return 0;
		case "4":
			Programs.write(dir.resolve("VENTESQ"), teile(firma, marke, "TEIL-VERKAUF"));
			Programs.write(dir.resolve("LIGFACTQ"), teile(firma, marke, "TEIL-FAKTURIERT"));
			return 0;
		case "5": {
			Path file = dir.resolve("CDEAPPRO");
			if (!Files.isRegularFile(file)) {
				p[3].set("CDEAPPRO fehlt");
				return 35;
			}
			protokoll(firma, "SPEEDER", file, lines(file).size());
			return 0;
		}
		default:
			p[3].set("Unbekannter Modus " + p[2]);
			return 98;
		}
	}

	/**
	 * AUTOPART (Firma, Marke, Modus, Meldung): "O" schreibt die Teileverbräuche nach seat/out/PTVERBS,
	 * "I" übernimmt alle Dateien aus seat/in
	 */
	static int autopart(CobolVar[] p) {
		int firma = p[0].toInt();
		Path seat = Data.dataDir().resolve("seat");
		if ("O".equals(p[2].toString())) {
			Programs.write(seat.resolve("out").resolve("PTVERBS"), teile(firma, p[1].toString(), "TEIL-VERBRAUCH"));
			return 0;
		}
		if ("I".equals(p[2].toString())) {
			try (DirectoryStream<Path> files = Files.newDirectoryStream(seat.resolve("in"))) {
				for (Path file : files) {
					protokoll(firma, "AUTOPART", file, lines(file).size());
				}
			} catch (IOException e) {
				p[3].set("Verzeichnis seat/in nicht lesbar");
				return 30;
			}
			return 0;
		}
		p[3].set("Unbekannter Modus " + p[2]);
		return 98;
	}

	/**
	 * SEATSFTP (Firma, Modus, Datei, Meldung): "O" schreibt die Teileverbräuche der Marke Seat in die
	 * Datei (keine Teile, keine Datei), "I" übernimmt die Datei; 35 = Datei fehlt
	 */
	static int seatSftp(CobolVar[] p) {
		int firma = p[0].toInt();
		Path file = Data.file(p[2].toString());
		if ("O".equals(p[1].toString())) {
			List<String> teile = teile(firma, "SEAT", "TEIL-VERBRAUCH");
			if (!teile.isEmpty()) {
				Programs.write(file, teile);
			}
			return 0;
		}
		if ("I".equals(p[1].toString())) {
			if (!Files.isRegularFile(file)) {
				p[3].set("Datei " + file + " nicht gefunden");
				return 35;
			}
			protokoll(firma, "SEATSFTP", file, lines(file).size());
			return 0;
		}
		p[3].set("Unbekannter Modus " + p[1]);
		return 98;
	}

	/** DS-MARIA (Firma, Meldung): Fahrzeugbestand der Marke Seat nach seat/out/DSMARIAS */
	static int dsMaria(CobolVar[] p) {
		List<String> lines = new ArrayList<>();
		for (Map<String, String> k : Data.all("kfzs-" + p[0].toInt())) {
			if ("SEAT".equalsIgnoreCase(Data.get(k, "KFZS-MARKE"))) {
				lines.add(String.join(";", Data.get(k, "KFZS-FAHRGEST"), Data.get(k, "KFZS-MODELL"), Data.get(k, "KFZS-ERSTZUL")));
			}
		}
		Programs.write(Data.dataDir().resolve("seat").resolve("out").resolve("DSMARIAS"), lines);
		return 0;
	}

	/**
	 * UPDATE (Updatepfad, Dateipfad, DMS-Pfad, alter Build, neuer Build): übernimmt die
	 * Datendateien aus &lt;Dateipfad&gt;/daten und protokolliert das Update in UPDT
	 */
	static int update(CobolVar[] p) {
		Path dms = Data.file(p[2].toString());
		if (!Files.isDirectory(dms)) {
			return 35;
		}
		int uebernommen = 0;
		Path daten = p[1].toString().isBlank() ? null : Data.file(p[1].toString()).resolve("daten");
		if (daten != null && Files.isDirectory(daten)) {
			try (DirectoryStream<Path> files = Files.newDirectoryStream(daten, "*.dat")) {
				for (Path file : files) {
					Files.copy(file, Data.dataDir().resolve(file.getFileName()), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
					uebernommen++;
				}
			} catch (IOException e) {
				return 30;
			}
		}
		List<Map<String, String>> updt = Data.all("updt");
		Map<String, String> r = new LinkedHashMap<>();
		r.put("UPDT-NR", String.valueOf(Data.max(updt, "UPDT-NR") + 1));
		r.put("UPDT-VON", p[3].toString());
		r.put("UPDT-NACH", p[4].toString());
		r.put("UPDT-DATEIEN", String.valueOf(uebernommen));
		r.put("UPDT-ZEIT", Programs.now());
		updt.add(r);
		Data.save("updt", updt);
		return 0;
	}

}
