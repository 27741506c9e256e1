package de.pridanex.core.mail;

import de.pridanex.api.mail.Attachment;
import de.pridanex.core.engine.ServerEngine;
import de.lanvotix.globals.mail.NotificationType;
import de.lanvotix.globals.mail.SpecialRecipient;

/**
 * Versand von Benachrichtigungen per Mail. Der Versand erfolgt asynchron über den Mail-Spool; Fehler
 * werden protokolliert und nicht an den Aufrufer gemeldet.
 */
public interface MailEngine extends ServerEngine {

	/**
	 * This is the same as the full variant, without a throwable and attachments.
	 */
	void sendNotification(NotificationType type, SpecialRecipient recipient, String source, String subject, String message);

	void sendNotification(NotificationType type, SpecialRecipient recipient, String source, String subject, String message, Throwable throwable, Attachment... attachments);
}
