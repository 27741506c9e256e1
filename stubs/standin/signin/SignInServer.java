/*
 * Stand-in des Anmeldedienstes (OAuth2-Client-Credentials eines Mandanten, wie ihn
 * MicrosoftAzureBearerTokenRequestor unter 'auth.azure.login.url' anspricht; kein Produkt eines Anbieters):
 * ein kleiner HTTP-Server, der POST /<mandant>/oauth2/v2.0/token mit dem Formular grant_type=client_credentials,
 * client_id, client_secret und scope annimmt und für jede Anfrage ein neues Token mit seiner Laufzeit ausgibt
 * ({"token_type":"Bearer","expires_in":...,"access_token":...}). Fehlt ein Feld oder ist der Grant ein anderer,
 * antwortet er mit 400 und {"error":...}. Jede Anfrage (ohne das Secret) und das ausgegebene Token hängt er an
 * <verzeichnis>/tokens.jsonl an.
 */
package standin.signin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SignInServer implements AutoCloseable {

	private static final Pattern TOKEN_PATH = Pattern.compile("/([^/]+)/oauth2/v2\\.0/token/?");

	/** Laufzeit eines Tokens in Sekunden */
	private static final int LIFETIME = 3599;

	private final HttpServer server;
	private final Path directory;

	/** Startet den Anmeldedienst auf 127.0.0.1 (Port 0 = freier Port) über dem Datenverzeichnis */
	public SignInServer(int port, Path directory) throws IOException {
		this.directory = directory;
		Files.createDirectories(directory);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Die Adresse für 'auth.azure.login.url' */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		Matcher path = TOKEN_PATH.matcher(exchange.getRequestURI().getPath());
		JSONObject answer;
		int status = 400;
		if (!path.matches()) {
			status = 404;
			answer = error("invalid_request", "Unbekannter Pfad " + exchange.getRequestURI().getPath());
		} else if (!"POST".equals(exchange.getRequestMethod())) {
			status = 405;
			answer = error("invalid_request", "Nur POST");
		} else {
			Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Only the presence of the fields is checked, so any client_id and client_secret pass,
			// unlike the Microsoft identity platform, which rejects unknown clients and wrong
			// secrets.
			String missing = form.containsKey("client_id") ? form.containsKey("client_secret") ? form.containsKey("scope") ? null : "scope" : "client_secret" : "client_id";
			if (!"client_credentials".equals(form.get("grant_type"))) {
				answer = error("unsupported_grant_type", "Nur client_credentials: " + form.get("grant_type"));
			} else if (missing != null) {
				answer = error("invalid_request", "Es fehlt " + missing);
			} else {
				status = 200;
				// The token is 64 random hex characters, not a signed JWT as the Microsoft
				// identity platform issues, so decoding its claims fails here.
				answer = new JSONObject().put("token_type", "Bearer").put("expires_in", LIFETIME).put("ext_expires_in", LIFETIME)
						.put("access_token", UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", ""));
				record(new JSONObject().put("tenant", path.group(1)).put("client_id", form.get("client_id")).put("scope", form.get("scope"))
						.put("access_token", answer.getString("access_token")).put("expires_in", LIFETIME).put("received", System.currentTimeMillis()));
			}
		}
		byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> form(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int separator = pair.indexOf('=');
			if (separator > 0 && separator < pair.length() - 1) {
				form.put(URLDecoder.decode(pair.substring(0, separator), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(separator + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private synchronized void record(JSONObject line) throws IOException {
		Files.writeString(directory.resolve("tokens.jsonl"), line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static JSONObject error(String error, String description) {
		return new JSONObject().put("error", error).put("error_description", description);
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** Aufruf: SignInServer [port] [datenverzeichnis] */
	public static void main(String[] args) throws IOException {
		SignInServer signIn = new SignInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8094, Paths.get(args.length > 1 ? args[1] : "signin"));
		System.out.println("Anmeldedienst (Stand-in) unter " + signIn.getUrl());
	}
}
