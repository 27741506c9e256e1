/*
 * Stand-in des Updateservers (kein Produkt eines Anbieters): ein kleiner HTTP-Server, der die Pakete
 * eines Verzeichnisses anbietet. DMS-Pakete heißen dms_<basiert-auf-Build>_<bis-Build>_<uuid>.zip,
 * Server-Pakete server_<version>_<build>.zip. GET /update/dms?build=N listet die DMS-Pakete, die auf
 * Build N aufbauen, GET /update/server?build=N die Server-Pakete mit höherem Build, GET
 * /update/files/<name> liefert ein Paket.
 */
package standin.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateServer implements AutoCloseable {

	private static final Pattern DMS = Pattern.compile("dms_(\\d+)_(\\d+)_([0-9a-fA-F-]{36})\\.zip");
	private static final Pattern SERVER = Pattern.compile("server_([\\d.]+)_(\\d+)\\.zip");

	private final HttpServer server;
	private final Path directory;

	public UpdateServer(int port, Path directory) throws IOException {
		this.directory = directory;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/update/", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/update/";
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/update/".length());
		String query = exchange.getRequestURI().getQuery();
		int build = -1;
		if (query != null) {
			Matcher m = Pattern.compile("(?:^|&)build=(-?\\d+)").matcher(query);
			if (m.find()) {
				build = Integer.parseInt(m.group(1));
			}
		}
		if (path.startsWith("files/")) {
			Path file = directory.resolve(path.substring("files/".length())).normalize();
			if (!file.startsWith(directory) || !Files.isRegularFile(file)) {
				send(exchange, 404, "application/json", "{\"error\":\"nicht gefunden\"}".getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 200, "application/zip", Files.readAllBytes(file));
			}
			return;
		}
		JSONArray updates = new JSONArray();
		try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, "*.zip")) {
			for (Path file : files) {
				String name = file.getFileName().toString();
				Matcher dms = DMS.matcher(name);
				Matcher srv = SERVER.matcher(name);
				if ("dms".equals(path) && dms.matches() && Integer.parseInt(dms.group(1)) == build) {
					updates.put(new JSONObject().put("basedOnBuild", Integer.parseInt(dms.group(1))).put("updatesToBuild", Integer.parseInt(dms.group(2)))
							.put("uuid", dms.group(3)).put("file", "files/" + name));
				} else if ("server".equals(path) && srv.matches() && Integer.parseInt(srv.group(2)) > build) {
					updates.put(new JSONObject().put("version", srv.group(1)).put("build", Integer.parseInt(srv.group(2))).put("file", "files/" + name));
				}
			}
		}
		send(exchange, 200, "application/json", new JSONObject().put("updates", updates).toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		UpdateServer updateServer = new UpdateServer(args.length > 1 ? Integer.parseInt(args[1]) : 8095, Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize());
		System.out.println("Updateserver (Stand-in) unter " + updateServer.getUrl());
	}
}
