/*
 * Stand-in der HTTP-Endpunkte der Hersteller (REST und SOAP: Ford VOI, DCDSHub, StarTransport für OWS/VMI/XFI/UVS,
 * FHD Sales, Hyundai DIH, JLR VTAB; kein Produkt eines Herstellers): ein kleiner HTTP-Server über einem Verzeichnis.
 * - Jede Anfrage legt er unverändert ab als <verzeichnis>/received/<nr>-<METHODE>-<pfad>[-<operation>].http
 *   (Anfragezeile, Kopfzeilen, Leerzeile, Rumpf); <pfad> mit '_' statt '/'.
 * - Die Antworten legt ein Benutzer ab unter <verzeichnis>/answers/<pfad>/<name>[.<status>].<endung>: <name> ist bei
 *   SOAP die Operation (lokaler Name des ersten Elements im SOAP-Body), sonst die HTTP-Methode; mit
 *   "<name>?<query>" gilt eine Datei nur für genau diese Query, mit "<name>-<nomen>" nur für die STAR-PullMessage mit
 *   diesem Nomen im Filter (Ford OWS, VMI), mit "<name>-<art>" nur für die Anfrage mit dem Kopf docType dieser Art
 *   (Ford DCDSHub). <status> ist der HTTP-Status (Vorgabe 200), die <endung> bestimmt den Content-Type (json, xml,
 *   zip, txt, html, sonst application/octet-stream; SOAP-Antworten tragen den Content-Type der Anfrage).
 * - Gibt es das Verzeichnis des Pfads nicht, antwortet er mit 404; gibt es den Pfad, aber keine Antwort, bei SOAP
 *   mit 500 und einem SOAP-Fault, sonst mit 405.
 */
package standin.manufacturer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ManufacturerServer implements AutoCloseable {

	/** Name einer Antwortdatei: Schlüssel, optional der Status, die Endung */
	private static final Pattern ANSWER = Pattern.compile("(.+?)(?:\\.(\\d{3}))?\\.([A-Za-z0-9]+)");

	private static final Map<String, String> CONTENT_TYPES = Map.of("json", "application/json", "xml", "text/xml; charset=utf-8",
			"zip", "application/zip", "txt", "text/plain; charset=utf-8", "html", "text/html; charset=utf-8");

	private final HttpServer server;
	private final Path received;
	private final Path answers;
	private final AtomicInteger counter;

	/** Startet den Stand-in auf 127.0.0.1 (Port 0 = freier Port) über dem Verzeichnis */
	public ManufacturerServer(int port, Path directory) throws IOException {
		received = Files.createDirectories(directory.resolve("received"));
		answers = Files.createDirectories(directory.resolve("answers")).toAbsolutePath().normalize();
		try (var files = Files.list(received)) {
			counter = new AtomicInteger((int) files.count());
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
		String query = exchange.getRequestURI().getRawQuery();
		byte[] body = exchange.getRequestBody().readAllBytes();
		Element envelope = envelope(exchange.getRequestHeaders().getFirst("Content-Type"), body);
		String operation = envelope == null ? null : operation(envelope);
		record(exchange, path, operation, body);

		Path directory = answers.resolve(path.replaceFirst("^/", "")).normalize();
		Path answer = null;
		int status;
		if (!directory.startsWith(answers) || !Files.isDirectory(directory)) {
			status = 404;
		} else {
			String name = operation != null ? operation : method;
			String qualifier = envelope != null ? noun(envelope) : exchange.getRequestHeaders().getFirst("docType");
			answer = find(directory, query == null ? null : name + "?" + query);
			if (answer == null && qualifier != null) {
				answer = find(directory, name + "-" + qualifier);
			}
			if (answer == null) {
				answer = find(directory, name);
			}
			status = answer == null ? envelope != null ? 500 : 405 : 200;
		}

		byte[] content;
		String contentType;
		if (answer != null) {
			Matcher m = ANSWER.matcher(answer.getFileName().toString());
			m.matches();
			status = m.group(2) != null ? Integer.parseInt(m.group(2)) : 200;
			content = Files.readAllBytes(answer);
			contentType = envelope != null ? exchange.getRequestHeaders().getFirst("Content-Type")
					: CONTENT_TYPES.getOrDefault(m.group(3).toLowerCase(), "application/octet-stream");
		} else if (envelope != null) {
			content = fault(envelope.getNamespaceURI(), status == 404 ? "Kein Endpunkt unter " + path : "Unbekannte Operation " + operation);
			contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		} else {
			content = ("{\"error\":\"" + (status == 404 ? "Not Found" : "Method Not Allowed") + "\",\"path\":\"" + path + "\"}").getBytes(StandardCharsets.UTF_8);
			contentType = CONTENT_TYPES.get("json");
		}
		System.out.println(method + " " + exchange.getRequestURI() + (operation != null ? " (" + operation + ")" : "") + " -> " + status
				+ (answer != null ? " " + answers.relativize(answer) : ""));
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, content.length == 0 ? -1 : content.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(content);
		}
	}

	/** Die Antwortdatei mit dem Schlüssel im Verzeichnis */
	private static Path find(Path directory, String key) throws IOException {
		if (key == null) {
			return null;
		}
		try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, Files::isRegularFile)) {
			for (Path file : files) {
				Matcher m = ANSWER.matcher(file.getFileName().toString());
				if (m.matches() && m.group(1).equals(key)) {
					return file;
				}
			}
		}
		return null;
	}

	private void record(HttpExchange exchange, String path, String operation, byte[] body) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder head = new StringBuilder(exchange.getRequestMethod()).append(' ').append(exchange.getRequestURI()).append(' ')
				.append(exchange.getProtocol()).append("\r\n");
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
			for (String value : header.getValue()) {
				head.append(header.getKey()).append(": ").append(value).append("\r\n");
			}
		}
		out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
		out.write(body);
		String name = String.format("%06d-%s-%s%s.http", counter.incrementAndGet(), exchange.getRequestMethod(),
				path.replaceFirst("^/", "").replaceAll("[^A-Za-z0-9._-]", "_"), operation != null ? "-" + operation : "");
		Files.write(received.resolve(name), out.toByteArray());
	}

	/** Der SOAP-Envelope der Anfrage, oder null, wenn sie keiner ist */
	private static Element envelope(String contentType, byte[] body) {
		if (contentType == null || !contentType.contains("xml") || body.length == 0) {
			return null;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
			return "Envelope".equals(root.getLocalName()) ? root : null;
		} catch (Exception e) {
			return null;
		}
	}

	/** Der lokale Name des ersten Elements im SOAP-Body */
	private static String operation(Element envelope) {
		for (Node node = envelope.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && "Body".equals(node.getLocalName())) {
				for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
					if (child instanceof Element) {
						return child.getLocalName();
					}
				}
			}
		}
		return "";
	}

	/** Das Nomen des Filters einer STAR-PullMessage (Element "noun"), oder null */
	private static String noun(Element envelope) {
		Node noun = envelope.getElementsByTagNameNS("*", "noun").item(0);
		return noun == null ? null : noun.getTextContent().trim();
	}

	/** Ein SOAP-Fault (Fehler des Aufrufers) in der SOAP-Version der Anfrage */
	private static byte[] fault(String soapNamespace, String message) {
		String text = message.replace("&", "&amp;").replace("<", "&lt;");
		String fault = "http://www.w3.org/2003/05/soap-envelope".equals(soapNamespace)
				? "<s:Fault><s:Code><s:Value>s:Sender</s:Value></s:Code><s:Reason><s:Text xml:lang=\"de\">" + text + "</s:Text></s:Reason></s:Fault>"
				: "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + text + "</faultstring></s:Fault>";
		return ("<s:Envelope xmlns:s=\"" + soapNamespace + "\"><s:Body>" + fault + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** Aufruf: ManufacturerServer [port] [verzeichnis] */
	public static void main(String[] args) throws IOException {
		ManufacturerServer manufacturer = new ManufacturerServer(args.length > 0 ? Integer.parseInt(args[0]) : 8098,
				Paths.get(args.length > 1 ? args[1] : "manufacturer"));
		System.out.println("Hersteller-Endpunkte (Stand-in) unter " + manufacturer.getUrl());
	}
}
