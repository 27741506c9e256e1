package de.pridanex.core.utils.cleanup;

/**
 * Wird bei der täglichen Bereinigung aufgerufen.
 */
public interface DailyCleanupListener {

	/**
	 * Called once per daily cleanup run.
	 */
	void cleanupDaily();
}
