package de.pridanex.core.service.manufacturer.jlr.vtab;

import org.apache.hc.core5.http.HttpResponse;

/**
 * VTAB hat mit einem HTTP-Status außerhalb von 2xx geantwortet; enthält die Antwort und, falls
 * vorhanden, ihren Body.
 */
public class HTTPException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so after deserialization getHttpResponse returns null while the message and body
	 * survive.
	 */
	private final transient HttpResponse httpResponse;
	private final String body;

	public HTTPException(HttpResponse httpResponse, String body) {
		// The message is built from the status code and reason phrase, e.g. "HTTP-Code 404 (Not
		// Found)"; the response must not be null.
		super("HTTP-Code " + httpResponse.getCode() + " (" + httpResponse.getReasonPhrase() + ")");
		this.httpResponse = httpResponse;
		this.body = body;
	}

	public HttpResponse getHttpResponse() {
		return httpResponse;
	}

	public String getBody() {
		return body;
	}
}
