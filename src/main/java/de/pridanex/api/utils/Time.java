/*
 * Wraps a millisecond duration and formats it for display.
 */
package de.pridanex.api.utils;

/**
 * Eine Zeitdauer, lesbar ausgegeben als "[Tage d ]HH:mm:ss".
 */
public final class Time {

	private final long millis;

	private Time(long millis) {
		this.millis = millis;
	}

	public static Time parseDuration(long millis) {
		return new Time(millis);
	}

	@Override
	public String toString() {
		// Formats the absolute value and prefixes the sign: 90061000 ms gives "1d 01:01:01" and
		// -5000 gives "-00:00:05"; hours wrap at 24 because days are shown separately.
		long seconds = Math.abs(millis) / 1000;
		long days = seconds / 86400;
		String time = String.format("%02d:%02d:%02d", (seconds / 3600) % 24, (seconds / 60) % 60, seconds % 60);
		return (millis < 0 ? "-" : "") + (days > 0 ? days + "d " + time : time);
	}
}
