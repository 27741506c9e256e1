/*
 * Stand-in des Zentralservers (kein Produkt eines Anbieters): ein kleiner HTTP-Server, der die generischen
 * Anfragen der Central Server Engine als JSON per POST unter /generic annimmt
 * ({"service":..., "method":..., "params":{...}}) und mit {"response":{...}} oder {"error":{"message":...}}
 * antwortet. Er beantwortet:
 * - PridaNexService.pushStatus: hängt den Status an <verzeichnis>/status.jsonl an, antwortet mit Intervall
 *   und Anzahl der Statusbereiche;
 * - PridaNexService.powerstate: hängt den Betriebszustand (0 aus, 1 läuft, 2 Neustart) an
 *   <verzeichnis>/powerstate.jsonl an und bestätigt ihn;
 * - CustomerLogs.transmit: hängt die Logeinträge an <verzeichnis>/logs.jsonl an, antwortet mit Anzahl und
 *   höchster id;
 * - Ford::WebGOASIS.getFSA: hängt die Anfrage an <verzeichnis>/fsa.jsonl an und liest die Feldaktionen der VIN
 *   aus <verzeichnis>/fsa/<VIN>.txt (je Zeile "Nummer;Text"; fehlt die Datei, liegen keine vor); ohne gültige VIN,
 *   CDS-ID oder PA-Code antwortet er mit errorCode ungleich 0.
 * Der SOAP-Customer-Service und eine Lizenzquelle werden vom Code nicht aufgerufen und fehlen hier.
 */
package standin.central;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CentralServer implements AutoCloseable {

	private final HttpServer server;
	private final Path directory;

	/** Startet den Zentralserver auf 127.0.0.1 (Port 0 = freier Port) über dem Datenverzeichnis */
	public CentralServer(int port, Path directory) throws IOException {
		this.directory = directory;
		Files.createDirectories(directory);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/generic", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/generic";
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JSONObject answer;
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				status = 405;
				answer = error("Nur POST");
			} else {
				JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				answer = answer(request.getString("service"), request.getString("method"), request.optJSONObject("params", new JSONObject()));
			}
		} catch (JSONException e) {
			status = 400;
			answer = error("Ungültige Anfrage: " + e.getMessage());
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized JSONObject answer(String service, String method, JSONObject params) throws IOException {
		switch (service + "." + method) {
			case "PridaNexService.pushStatus": {
				JSONObject status = params.getJSONObject("status");
				append("status.jsonl", params.put("received", System.currentTimeMillis()));
				return response(new JSONObject().put("interval", params.getString("interval")).put("count", status.length()));
			}
			case "PridaNexService.powerstate": {
				int powerstate = params.getInt("powerstate");
				if (powerstate < 0 || powerstate > 2) {
					return error("Unbekannter Betriebszustand " + powerstate);
				}
				append("powerstate.jsonl", params.put("received", System.currentTimeMillis()));
				return response(new JSONObject().put("powerstate", powerstate));
			}
			case "CustomerLogs.transmit": {
				JSONArray entries = params.getJSONArray("entries");
				long lastId = 0;
				for (int i = 0; i < entries.length(); i++) {
					JSONObject entry = entries.getJSONObject(i);
					lastId = Math.max(lastId, entry.getLong("id"));
					append("logs.jsonl", entry);
				}
				return response(new JSONObject().put("count", entries.length()).put("lastId", lastId));
			}
			case "Ford::WebGOASIS.getFSA":
				append("fsa.jsonl", new JSONObject(params.toString()).put("received", System.currentTimeMillis()));
				return response(fsa(params));
			default:
				return error("Unbekannte Methode " + service + "." + method);
		}
	}

	private JSONObject fsa(JSONObject params) throws IOException {
		String vin = params.optString("vin", "");
		JSONObject result = new JSONObject().put("errorCode", 0).put("fsaList", new JSONArray());
		if (!vin.matches("[A-HJ-NPR-Z0-9]{17}")) {
			return result.put("errorCode", 1).put("errorMessage", "Ungültige VIN: " + vin);
		}
		if (params.optString("userId", "").isBlank() || params.optString("paCode", "").isBlank()) {
			return result.put("errorCode", 2).put("errorMessage", "CDS-ID und PA-Code müssen angegeben werden");
		}
		Path file = directory.resolve("fsa").resolve(vin + ".txt");
		if (Files.isRegularFile(file)) {
			for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
				int separator = line.indexOf(';');
				if (separator > 0) {
					result.getJSONArray("fsaList").put(new JSONObject().put("campNbr", line.substring(0, separator).trim())
							.put("campMsgText", line.substring(separator + 1).trim()));
				}
			}
		}
		return result;
	}

	private void append(String name, JSONObject line) throws IOException {
		Files.writeString(directory.resolve(name), line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static JSONObject response(JSONObject response) {
		return new JSONObject().put("response", response);
	}

	private static JSONObject error(String message) {
		return new JSONObject().put("error", new JSONObject().put("message", message));
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** Aufruf: CentralServer [port] [datenverzeichnis] */
	public static void main(String[] args) throws IOException {
		CentralServer central = new CentralServer(args.length > 0 ? Integer.parseInt(args[0]) : 8097,
				Paths.get(args.length > 1 ? args[1] : "central"));
		System.out.println("Zentralserver (Stand-in) unter " + central.getUrl());
	}
}
