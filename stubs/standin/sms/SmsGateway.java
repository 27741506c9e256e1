/*
 * Stand-in des SMS-Gateways (kein Produkt eines Anbieters): ein kleiner HTTP-Server, der die SMS der
 * SMS-Engine als JSON per POST annimmt, Rufnummer und Text prüft und mit {"id": ...} antwortet. Fehlerhafte SMS
 * werden mit Status 400 abgewiesen. Mit einem Verzeichnis hängt es jede angenommene SMS an <verzeichnis>/sms.jsonl an.
 */
package standin.sms;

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
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsGateway implements AutoCloseable {

	private final HttpServer server;
	private final Path directory;

	/** Startet das Gateway auf 127.0.0.1 unter dem Pfad /sms (Port 0 = freier Port); die angenommenen SMS kommen in <verzeichnis>/sms.jsonl */
	public SmsGateway(int port, Path directory) throws IOException {
		this.directory = directory;
		if (directory != null) {
			Files.createDirectories(directory);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sms", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/sms";
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status;
		JSONObject answer = new JSONObject();
		try {
			if (!"POST".equals(exchange.getRequestMethod())) {
				status = 405;
				answer.put("error", "Nur POST");
			} else {
				JSONObject sms = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				String number = sms.optString("number", "");
				String text = sms.optString("text", "");
				if (!number.matches("\\+\\d{6,15}")) {
					status = 400;
					answer.put("error", "Ungültige Rufnummer: " + number);
				} else if (text.isBlank()) {
					status = 400;
					answer.put("error", "Leerer Text");
				} else {
					String id = UUID.randomUUID().toString();
					sms.put("id", id);
					if (directory != null) {
						synchronized (this) {
							Files.writeString(directory.resolve("sms.jsonl"), sms.put("received", System.currentTimeMillis()) + "\n", StandardCharsets.UTF_8,
									StandardOpenOption.CREATE, StandardOpenOption.APPEND);
						}
					}
					status = 200;
					answer.put("id", id);
				}
			}
		} catch (JSONException e) {
			status = 400;
			answer.put("error", "Kein JSON: " + e.getMessage());
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** Aufruf: SmsGateway [port] [verzeichnis] */
	public static void main(String[] args) throws IOException {
		SmsGateway gateway = new SmsGateway(args.length > 0 ? Integer.parseInt(args[0]) : 8096, args.length > 1 ? Paths.get(args[1]) : null);
		System.out.println("SMS-Gateway (Stand-in) unter " + gateway.getUrl());
	}
}
