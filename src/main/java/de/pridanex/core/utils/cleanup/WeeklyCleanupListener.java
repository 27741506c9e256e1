package de.pridanex.core.utils.cleanup;

/**
 * Wird bei der wöchentlichen Bereinigung aufgerufen.
 */
public interface WeeklyCleanupListener {

	/**
	 * Called once per weekly cleanup run.
	 */
	void cleanupWeekly();
}
