/*
 * Looks up message texts in the bundle de.pridanex.core.messages, which is loaded once when the
 * class initialises; a missing key yields the key wrapped in exclamation marks.
 */
package de.pridanex.core;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Zugriff auf die ausgelagerten Meldungstexte (de/pridanex/core/messages.properties).
 */
public class Messages {

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("de.pridanex.core.messages");

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key does not throw; "foo" comes back as "!foo!", so gaps show up in the
			// text instead of stopping the caller.
			return '!' + key + '!';
		}
	}
}
