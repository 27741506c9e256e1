package de.bravania.shared.communication.generic.client.core;

import org.json.JSONObject;

/**
 * Methoden des generischen Dienstes "core" auf dem Client
 */
public interface ClientCoreServiceConstants {

	/** Baut die Parameter der Methoden */
	final class Build {

		private Build() {
		}

		/**
		 * @param reboot   der Server startet neu
		 * @param shutdown der Server wird (durch das Betriebssystem) beendet
		 * @param reason   Grund für den Verbindungsabbau
		 */
		public static JSONObject PrepareDisconnectParams(boolean reboot, boolean shutdown, String reason) {
			// JSONObject.put drops the key for a null value, so a null reason leaves the key out
			// of the result instead of storing null.
			return new JSONObject().put("reboot", reboot).put("shutdown", shutdown).put("reason", reason);
		}

		public static JSONObject ShowNotificationParams(String icon, String notificationType, String title, String message, long timeout,
				boolean closeable, boolean keepVisible) {
			// Null strings here likewise leave their keys out.
			return new JSONObject().put("icon", icon).put("notificationType", notificationType).put("title", title).put("message", message)
					.put("timeout", timeout).put("closeable", closeable).put("keepVisible", keepVisible);
		}
	}
}
