/*
 * Sends generic requests to the central server as JSON over HTTP POST and unwraps the answer. The
 * three genericRequest overloads all build a body and go through post, which reads the URL from
 * the server config on every call. post applies an HTTP proxy if one is configured, then maps HTTP
 * and JSON failures to CentralServerException and an "error" answer to GenericException.
 * configureSOAPClient takes a client from the HTTP server engine and overrides its connect and
 * receive timeouts with the same limits.
 */
package de.pridanex.core.central;

import de.pridanex.core.ServerContext;
import de.pridanex.core.engine.AbstractServerEngine;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZonedDateTime;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verbindung zum Zentralserver. Generische Anfragen gehen als JSON per HTTP-POST an die Adresse aus
 * 'central.server.url'; die Antwort ist {"response": {...}} oder {"error": {...}}. Die SOAP-Clients
 * zum Zentralserver erhalten Proxy und Zeitlimits des Servers.
 */
public class DefaultCentralServerEngine extends AbstractServerEngine implements CentralServerEngine {

	private static final Logger LOG = LoggerFactory.getLogger(DefaultCentralServerEngine.class);

	/**
	 * Used whenever the server config has no 'central.server.url'.
	 */
	static final String DEFAULT_URL = "https://central.vendor.example/generic";

	private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(30);
	private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(120);

	private final ServerContext serverContext;

	public DefaultCentralServerEngine(ServerContext serverContext) {
		this.serverContext = serverContext;
	}

	@Override
	public String getEngineName() {
		return "Central Server Engine";
	}

	@Override
	public JSONObject genericRequest(String requestString, String function, ZonedDateTime timestamp, JSONObject request) throws GenericException, IOException {
		// Adds the timestamp as ZonedDateTime.toString() text, for example
		// "2020-01-01T10:00+01:00[Europe/Berlin]".
		JSONObject body = GenericRequest.build(requestString, function, request).toJSON().put("timestamp", timestamp.toString());
		try {
			return post(body);
		} catch (CentralServerException e) {
			// This overload does not declare CentralServerException, so an HTTP or format failure
			// reaches its caller as an IOException with the same message.
			throw new IOException(e.getLocalizedMessage(), e);
		}
	}

	@Override
	public JSONObject genericRequest(GenericRequest request) throws GenericException, CentralServerException, IOException {
		return post(request.toJSON());
	}

	@Override
	public JSONObject genericRequest(String requestString, String function, JSONObject request) throws GenericException, CentralServerException, IOException {
		return genericRequest(GenericRequest.build(requestString, function, request));
	}

	private JSONObject post(JSONObject body) throws GenericException, CentralServerException, IOException {
		String url = serverContext.getServerConfig().getString("central.server.url", DEFAULT_URL);
		// A new HttpClient is built for each request, so changes to the config or the proxy take
		// effect on the next call.
		HttpClient.Builder clientBuilder = HttpClient.newBuilder().connectTimeout(CONNECT_TIMEOUT);
		Proxy proxy = serverContext.getProxyConfiguration();
		// Only HTTP proxies are applied. A SOCKS proxy, a DIRECT proxy or a null proxy leaves the
		// client connecting directly.
		if (proxy != null && proxy.type() == Proxy.Type.HTTP) {
			clientBuilder.proxy(ProxySelector.of((InetSocketAddress) proxy.address()));
		}
		HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(url)).timeout(REQUEST_TIMEOUT)
				.header("Content-Type", "application/json; charset=UTF-8")
				.POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build();
		HttpResponse<String> response;
		try {
			response = clientBuilder.build().send(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			// Restores the interrupt flag before turning the interruption into an IOException.
			throw new IOException("Anfrage an den Zentralserver unterbrochen", e);
		}
		if (response.statusCode() != 200) {
			// The message uses the body's "service" and "method" fields. optString turns missing
			// fields into empty text, which gives ".".
			throw new CentralServerException("Der Zentralserver antwortete mit HTTP " + response.statusCode() + " auf " + body.optString("service") + "." + body.optString("method"));
		}
		try {
			JSONObject answer = new JSONObject(response.body());
			// An answer with an "error" member is thrown as a GenericException, even if it also
			// contains "response".
			if (answer.has("error")) {
				throw GenericException.fromJSON(answer);
			}
			// An answer without "response" yields an empty object rather than null.
			return answer.optJSONObject("response", new JSONObject());
		} catch (JSONException e) {
			// The raw body is logged only at debug level. The exception carries only the parser
			// message.
			LOG.debug("Ungültige Antwort des Zentralservers: " + response.body());
			throw new CentralServerException("Ungültige Antwort des Zentralservers: " + e.getLocalizedMessage(), e);
		}
	}

	@Override
	public Client configureSOAPClient(Object port) {
		Client client = serverContext.getHttpServerEngine().configureSOAPClient(port);
		HTTPConduit conduit = (HTTPConduit) client.getConduit();
		// Reuses any policy the HTTP server engine already set, so its other settings survive.
		// Only the two timeouts are replaced.
		HTTPClientPolicy policy = conduit.getClient() != null ? conduit.getClient() : new HTTPClientPolicy();
		// In milliseconds: 30000 to connect and 120000 to receive, the same limits as post.
		policy.setConnectionTimeout(CONNECT_TIMEOUT.toMillis());
		policy.setReceiveTimeout(REQUEST_TIMEOUT.toMillis());
		conduit.setClient(policy);
		return client;
	}

	@Override
	public boolean isWebsocketAvailable() {
		return false;
	}

	@Override
	public int getMaxTextMessageSize() {
		// 1024*1024 = 1,048,576; the binary limit below is 16 times that, 16,777,216.
		return 1024 * 1024;
	}

	@Override
	public int getMaxBinaryMessageSize() {
		return 16 * 1024 * 1024;
	}
}
