package de.pridanex.core.httpserver;

import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.core5.util.Timeout;

/**
 * HTTP-Anfragen (httpclient5 fluent) mit den Standard-Zeitlimits des Servers: 30 Sekunden für den
 * Verbindungsaufbau, 2 Minuten für die Antwort. Die Aufrufer können sie je Anfrage überschreiben.
 */
public final class RequestWithTimeouts {

	/**
	 * The connect timeout covers only establishing the connection; the response timeout limits the
	 * wait for data.
	 */
	static final Timeout CONNECT_TIMEOUT = Timeout.ofSeconds(30);
	static final Timeout RESPONSE_TIMEOUT = Timeout.ofMinutes(2);

	private RequestWithTimeouts() {
	}

	public static Request get(String uri) {
		// Each call returns a new Request, so overriding its timeouts affects only that request.
		return Request.get(uri).connectTimeout(CONNECT_TIMEOUT).responseTimeout(RESPONSE_TIMEOUT);
	}

	public static Request post(String uri) {
		return Request.post(uri).connectTimeout(CONNECT_TIMEOUT).responseTimeout(RESPONSE_TIMEOUT);
	}
}
