package de.lanvotix.globals.mail;

/**
 * Art einer Benachrichtigung (Mail)
 */
public enum NotificationType {
	/**
	 * Declared in rising order, so ordinal and compareTo follow Information, Warning, Error.
	 */
	Information, Warning, Error;
}
