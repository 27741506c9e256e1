package de.pridanex.api.status;

import org.json.JSONObject;

/**
 * Liefert einen Teil des Server-Status. Die Status-Engine fragt jeden Appender im jeweiligen
 * Intervall ab; ein Appender ohne Daten für dieses Intervall gibt null zurück.
 */
public interface StatusAppender {

	enum Interval {
		/** laufend, bei jeder Abfrage */
		Continuous,
		/** einmal täglich am frühen Morgen */
		EarlyDaily
	}

	String getName();

	/**
	 * Called once per interval kind, so an appender may answer only the daily poll and return null
	 * otherwise.
	 */
	JSONObject pullStatus(Interval interval);
}
