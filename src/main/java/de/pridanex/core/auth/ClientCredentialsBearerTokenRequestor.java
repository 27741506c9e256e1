/*
 * Obtains OAuth2 access tokens by POSTing a client-credentials form to tokenUrl and caches the
 * last token. Later calls reuse the cached token until it is within RENEW_BEFORE_EXPIRY of its
 * expiry. The method is synchronized, so concurrent callers share one request and one cached
 * token.
 */
package de.pridanex.core.auth;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bezieht Zugriffstoken über den OAuth2 Client-Credentials-Grant und hält sie bis kurz vor Ablauf vor.
 */
public class ClientCredentialsBearerTokenRequestor implements BearerTokenRequestor {

	private static final Logger LOG = LoggerFactory.getLogger(ClientCredentialsBearerTokenRequestor.class);

	/** Ein Token wird erneuert, wenn es in weniger als einer Minute abläuft */
	private static final long RENEW_BEFORE_EXPIRY = 60_000L;

	private final String tokenUrl;
	private final String scope;
	private final String clientId;
	private final String clientSecret;
	/**
	 * Replaced only after a successful response. A failed request leaves the previous token in
	 * place.
	 */
	private BearerToken cachedToken;

	public ClientCredentialsBearerTokenRequestor(String tokenUrl, String scope, String clientId, String clientSecret) {
		this.tokenUrl = tokenUrl;
		this.scope = scope;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	public String getClientId() {
		return clientId;
	}

	@Override
	public synchronized BearerToken requestBearerToken() throws BearerTokenException {
		// Example: a token with expires_in 3600 is reused for about 3540 seconds; after that every
		// call fetches a new one.
		if (cachedToken != null && !cachedToken.expiresWithin(RENEW_BEFORE_EXPIRY)) {
			return cachedToken;
		}
		// Each value is URL-encoded, so characters such as '&' or '=' in the secret or scope
		// cannot break the form fields.
		String form = "grant_type=client_credentials&client_id=" + encode(clientId) + "&client_secret=" + encode(clientSecret) + "&scope=" + encode(scope);
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(tokenUrl)).timeout(Duration.ofSeconds(30))
					.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build();
			HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build().send(request, HttpResponse.BodyHandlers.ofString());
			if (response.statusCode() != 200) {
				throw new BearerTokenException("Tokenanfrage an " + tokenUrl + " fehlgeschlagen (HTTP " + response.statusCode() + "): " + response.body());
			}
			JSONObject json = new JSONObject(response.body());
			// If expires_in is missing, the value is 0, so the token is already inside the renewal
			// window and the next call requests a new one.
			long expiresIn = json.optLong("expires_in", 0L);
			cachedToken = new BearerToken(json.getString("access_token"), System.currentTimeMillis() + expiresIn * 1000L);
			LOG.debug("Neues Token für " + clientId + " bezogen, gültig für " + expiresIn + "s");
			return cachedToken;
		} catch (IOException | JSONException | IllegalArgumentException e) {
			throw new BearerTokenException("Tokenanfrage an " + tokenUrl + " fehlgeschlagen: " + e.getLocalizedMessage(), e);
		} catch (InterruptedException e) {
			// Restores the interrupt flag, so code above this call can still see that the thread
			// was interrupted.
			Thread.currentThread().interrupt();
			throw new BearerTokenException("Tokenanfrage an " + tokenUrl + " unterbrochen", e);
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
