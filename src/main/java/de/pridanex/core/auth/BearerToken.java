package de.pridanex.core.auth;

/**
 * Ein OAuth2-Zugriffstoken mit seinem Ablaufzeitpunkt.
 */
public class BearerToken {

	private final String token;
	private final long expiresAt;

	public BearerToken(String token, long expiresAt) {
		this.token = token;
		this.expiresAt = expiresAt;
	}

	public String getToken() {
		return token;
	}

	/** Das Token läuft innerhalb der angegebenen Zeit ab (oder ist bereits abgelaufen) */
	boolean expiresWithin(long millis) {
		// e.g. expiresAt 100000, now 50000 and a window of 60000: 110000 >= 100000, so the token
		// counts as expiring.
		return System.currentTimeMillis() + millis >= expiresAt;
	}
}
