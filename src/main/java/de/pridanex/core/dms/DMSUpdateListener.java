package de.pridanex.core.dms;

import de.lanvotix.globals.Version;

/**
 * Wird benachrichtigt, sobald ein DMS-Update eingespielt wurde
 */
public interface DMSUpdateListener {

	/**
	 * The event carries only the new version, with no previous version.
	 */
	void dmsUpdateInstalled(DMSUpdateEvent event);

	/**
	 * Ereignis eines eingespielten DMS-Updates
	 */
	class DMSUpdateEvent {
		private final Version newVersion;

		public DMSUpdateEvent(Version newVersion) {
			this.newVersion = newVersion;
		}

		/**
		 * Version, auf die das DMS aktualisiert wurde
		 */
		public Version getNewVersion() {
			return newVersion;
		}
	}
}
