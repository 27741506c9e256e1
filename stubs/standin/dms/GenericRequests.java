/*
 * Stand-in des DMS-Programms GENERICREQUEST (nicht das Produkt des Herstellers): beantwortet die
 * generischen Anfragen {"service","method","params"} aus den Stand-in-Datendateien mit
 * {"response":{...}} oder {"error":{"code","message"}}.
 */
package standin.dms;

import com.iscobol.types.CobolVar;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class GenericRequests {

	private static final String[] GEMEINSAM = { "gemeinsameKundenDaten", "gemeinsameFahrzeugDaten", "gemeinsameInteressenten",
			"gemeinsameArbeitswerte", "gemeinsameTexte", "gemeinsameTabellen", "gemeinsameMitarbeiter", "gemeinsameTeileStammDaten",
			"gemeinsameFibuUebergabe", "gemeinsameReifenLager", "gemeinsameHerstellerCodes", "gemeinsameRabattGruppen", "gemeinsameMietWagen" };
	// Index = Zeile der PPVE-Verweistabelle (wie BasicISCobolSettings)

	private GenericRequests() {
	}

	private static class Fehler extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String code;

		Fehler(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** GENERICREQUEST (JSON ein/aus) */
	static int run(CobolVar[] p) {
		JSONObject request = new JSONObject(p[0].toString());
		String service = request.getString("service");
		String method = request.getString("method");
		JSONObject params = request.optJSONObject("params") == null ? new JSONObject() : request.getJSONObject("params");
		JSONObject answer;
		try {
			answer = new JSONObject().put("response", handle(service, method, params));
		} catch (Fehler e) {
			answer = new JSONObject().put("error", new JSONObject().put("code", e.code).put("message", e.getMessage()));
		}
		p[0].set(answer.toString());
		return 0;
	}

	private static JSONObject handle(String service, String method, JSONObject params) {
		int firma = params.optInt("firma", 0);
		switch (service + "/" + method) {
		case "Grundeinstellung::Firma/getGemeinsameDaten":
			return gemeinsameDaten(firma);
		case "Grundeinstellung::Firma/getFirmeninfo": {
			Map<String, String> verw = Data.find(Data.all("verw-" + firma), "VERW-NR", 1);
			if (verw == null) {
				throw new Fehler("404", "Keine Verwaltungsdaten f\u00fcr Firma " + firma);
			}
			return new JSONObject().put("name", Data.get(verw, "VERW-FNAME1A")).put("name2", Data.get(verw, "VERW-FNAME1B"))
					.put("strasse", Data.get(verw, "VERW-STRASSE")).put("plz", Data.get(verw, "VERW-PLZ")).put("ort", Data.get(verw, "VERW-ORT"))
					.put("telefon", Data.get(verw, "VERW-TELEFON")).put("email", Data.get(verw, "VERW-EMAIL"))
					.put("steuernummer", Data.get(verw, "VERW-STEUERNR")).put("ustid", Data.get(verw, "VERW-USTID"));
		}
		case "Grundeinstellung::Firma/getGarantie": {
			JSONArray module = new JSONArray();
			for (String m : Data.get(Programs.ppmo(firma), "PPMO-GARANTIE").split(",")) {
				if (!m.isBlank()) {
					module.put(m.strip());
				}
			}
			return new JSONObject().put("module", module);
		}
		case "Grundeinstellung::Firma/getDatenaustausch": {
			// Kennzeichen je eingehender Datenart in der Reihenfolge der Einstellung
			String dta = Data.get(Data.find(Data.all("dtav-" + firma), "DTAV-ART", "BCM"), "DTAV-EIN");
			String[] arten = { "komplettpakete", "arbeitswerte", "teilepreismeldungen", "vistaOTD", "vistaOTDWers", "fahrzeugrechnungen" };
			JSONObject result = new JSONObject();
			for (int i = 0; i < arten.length; i++) {
				result.put(arten[i], i < dta.length() && Character.toUpperCase(dta.charAt(i)) == 'J');
			}
			return result;
		}
		case "Grundeinstellung::Firma/getERechnung": {
			String format = Printing.eRechnung(firma);
			return new JSONObject().put("aktiv", !format.isEmpty()).put("format", format.isEmpty() ? JSONObject.NULL : format);
		}
		case "Stammdaten::Daten/korrekturKundenIdDuplikate":
			return korrekturIds(params, new String[][] { { "K", "adre", "ADRE" }, { "I", "intr", "INTR" } });
		case "Stammdaten::Daten/korrekturFahrzeugIdDuplikate":
			return korrekturIds(params, new String[][] { { "F", "kfzs", "KFZS" } });
		default:
			if ("JLR::VTAB".equals(service)) {
				return vtab(method, params);
			}
			throw new Fehler("NO_SUCH_METHOD", "Unbekannte Anfrage " + service + "::" + method);
		}
	}

	/**
	 * Verweise der Firma aus PPVE; andereAdressDateiName aus PPMO-ADRE-NAME, wenn die Firma die
	 * Adressdatei einer anderen Firma nutzt
	 */
	private static JSONObject gemeinsameDaten(int firma) {
		Map<String, String> ppmo = Programs.ppmo(firma);
		if (ppmo == null) {
			throw new Fehler("404", "Firma " + firma + " existiert nicht");
		}
		JSONObject result = new JSONObject();
		String adreName = Data.get(ppmo, "PPMO-ADRE-NAME");
		result.put("andereAdressDateiName", adreName.isEmpty() || adreName.startsWith(String.valueOf(firma)) ? JSONObject.NULL : adreName);
		Map<String, String> ppve = Data.find(Data.all("ppve"), "PPVE-FIRMA", firma);
		long aus = Data.num(ppve, "PPVE-AUS-FIRMA");
		result.put("verweisAufFirma", aus == firma ? 0 : aus);
		String flags = Data.get(ppve, "PPVE-GEMEINSAM");
		for (int i = 0; i < GEMEINSAM.length; i++) {
			result.put(GEMEINSAM[i], aus != 0 && i < flags.length() && Character.toLowerCase(flags.charAt(i)) == 'j');
		}
		return result;
	}

	/**
	 * Vergibt für doppelte IDs und ID 0 neue: je ID behält der älteste Satz (Anlagedatum) die ID, alle
	 * anderen erhalten die nächste freie ID ihrer Datei. Eingabe "firma;art;nr;id;anlage" (Kunden K,
	 * Interessenten I) bzw. "firma;vin;id;anlage" (Fahrzeuge), Ausgabe "firma;art;nr;alteId;neueId".
	 */
	private static JSONObject korrekturIds(JSONObject params, String[][] arten) {
		Path eingabe = Data.file(params.getString("datei-eingabe"));
		List<String[]> zeilen = new ArrayList<>();
		try {
			List<String> lines = Files.readAllLines(eingabe);
			for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
				if (!line.isBlank()) {
					String[] z = line.split(";");
					// Fahrzeuge: firma;vin;id;anlage
					zeilen.add(z.length == 4 ? new String[] { z[0], "F", z[1], z[2], z[3] } : z);
				}
			}
		} catch (IOException e) {
			throw new Fehler("400", "Eingabedatei nicht lesbar: " + eingabe);
		}
		// Älteste zuerst: Anlage ddMMyyyyHHmmss
		zeilen.sort((a, b) -> sortKey(a[4]).compareTo(sortKey(b[4])));
		Map<String, Boolean> behalten = new HashMap<>();
		Map<String, List<Map<String, String>>> dateien = new LinkedHashMap<>();
		List<String> ausgabe = new ArrayList<>(List.of("firma;art;nr;alteId;neueId"));
		for (String[] z : zeilen) {
			// ID 0 ist nie gültig; sonst behält der erste (älteste) Satz seine ID
			if (!Data.same(z[3], "0") && behalten.putIfAbsent(z[3].strip(), Boolean.TRUE) == null) {
				continue;
			}
			for (String[] art : arten) {
				if (!art[0].equals(z[1])) {
					continue;
				}
				String name = art[1] + "-" + z[0];
				List<Map<String, String>> records = dateien.computeIfAbsent(name, Data::all);
				boolean fahrzeug = art[0].equals("F");
				Map<String, String> satz = Data.find(records, art[2] + (fahrzeug ? "-FAHRGEST" : "-NR"), z[2]);
				if (satz != null) {
					String idFeld = art[2] + (fahrzeug ? "-UID" : "-ID");
					long neu = Data.max(records, idFeld) + 1;
					satz.put(idFeld, String.valueOf(neu));
					ausgabe.add(String.join(";", z[0], z[1], z[2], z[3], String.valueOf(neu)));
				}
			}
		}
		dateien.forEach(Data::save);
		Programs.write(Data.file(params.getString("datei-ausgabe")), ausgabe);
		return new JSONObject().put("korrigiert", ausgabe.size() - 1);
	}

	private static String sortKey(String ddMMyyyyHHmmss) {
		String s = ddMMyyyyHHmmss.strip();
		return s.length() >= 8 ? s.substring(4, 8) + s.substring(2, 4) + s.substring(0, 2) + s.substring(8) : s;
	}

	/**
	 * JLR::VTAB: legt die Anfrage in der VTAB-Datei der Firma ab und bestätigt sie mit ihrer
	 * laufenden Nummer
	 */
	private static JSONObject vtab(String method, JSONObject params) {
		int firma = params.optInt("firma", 0);
		if (params.has("firma") && Programs.ppmo(firma) == null) {
			return new JSONObject().put("error", new JSONObject().put("code", 404).put("message", "Firma " + firma + " existiert nicht"));
		}
		List<Map<String, String>> vtab = Data.all("vtab-" + firma);
		long nr = Data.max(vtab, "VTAB-NR") + 1;
		Map<String, String> r = new LinkedHashMap<>();
		r.put("VTAB-NR", String.valueOf(nr));
		r.put("VTAB-METHODE", method);
		r.put("VTAB-ZEIT", Programs.now());
		r.put("VTAB-DATEN", params.toString());
		vtab.add(r);
		Data.save("vtab-" + firma, vtab);
		return new JSONObject().put("result", new JSONObject().put("nr", nr).put("methode", method));
	}

}
