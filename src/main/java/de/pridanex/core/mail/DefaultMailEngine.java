/*
 * Sends notification mails by writing each one as an .eml file into the mail spool directory and
 * delivering the spool over SMTP from a single background thread. sendNotification resolves the
 * recipient address, builds the MIME message with buildMessage, writes it to the spool and then
 * asks the sender thread for an immediate deliverSpool run. While the engine is started, the same
 * run is also scheduled once a minute. The spool directory is the only state shared between
 * callers and the sender thread, and a file leaves it only after Transport.send succeeded.
 * Notifications created before startEngine or after shutdownEngine stay in the spool until a later
 * delivery run.
 */
package de.pridanex.core.mail;

import de.pridanex.api.mail.Attachment;
import de.pridanex.core.ServerContext;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.StateException;
import de.pridanex.core.utils.Utils;
import de.lanvotix.globals.mail.NotificationType;
import de.lanvotix.globals.mail.SpecialRecipient;

import jakarta.activation.DataHandler;
import jakarta.activation.FileDataSource;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MailEngine auf Basis von Jakarta Mail. Jede Benachrichtigung wird als .eml im Mail-Spool abgelegt
 * und von dort per SMTP (Einstellungen 'mail.smtp.host' / 'mail.smtp.port') zugestellt; nicht
 * zustellbare Mails bleiben im Spool und werden minütlich erneut versucht.
 * Empfänger: 'mail.vendor.address' (sonst die Hersteller-Adresse der Systeminformation),
 * 'mail.customer.address' und 'mail.admin.address'.
 */
public class DefaultMailEngine extends AbstractServerEngine implements MailEngine {

	private static final Logger LOG = LoggerFactory.getLogger(DefaultMailEngine.class);

	private final ServerContext serverContext;
	/**
	 * Null until startEngine; sendNotification checks it before triggering delivery, so spooling
	 * also works while the engine is not started.
	 */
	private ScheduledExecutorService sender;

	public DefaultMailEngine(ServerContext serverContext) {
		this.serverContext = serverContext;
		// Die Mail-Einstellungen werden bei jeder Benachrichtigung gelesen und gelten damit sofort
		serverContext.addConfigListener((event, isTest) -> {
			if (isTest) {
				event.setOkTestResults("mail.smtp.host", "mail.smtp.port", "mail.from", "mail.admin.address", "mail.customer.address", "mail.vendor.address");
			}
		});
	}

	@Override
	public String getEngineName() {
		return "Mail Engine";
	}

	@Override
	public void startEngine() throws EngineException, StateException {
		setEngineState(EngineState.STARTING);
		// One thread runs both the periodic delivery and the runs triggered by sendNotification,
		// so deliveries never overlap on it.
		sender = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "MailSpool"));
		// The first delivery runs at once and each later one starts one minute after the previous
		// run ends (fixed delay), so a slow SMTP server does not pile up runs.
		sender.scheduleWithFixedDelay(this::deliverSpool, 0, 1, TimeUnit.MINUTES);
		setEngineState(EngineState.STARTED);
	}

	@Override
	public void shutdownEngine() throws StateException {
		setEngineState(EngineState.STOPPING);
		if (sender != null) {
			// shutdown() stops the periodic schedule without interrupting a running delivery;
			// unsent files stay in the spool for the next start.
			sender.shutdown();
		}
		setEngineState(EngineState.STOPPED);
	}

	@Override
	public void sendNotification(NotificationType type, SpecialRecipient recipient, String source, String subject, String message) {
		sendNotification(type, recipient, source, subject, message, null);
	}

	@Override
	public void sendNotification(NotificationType type, SpecialRecipient recipient, String source, String subject, String message, Throwable throwable, Attachment... attachments) {
		try {
			// A null recipient makes the switch throw NullPointerException, which the catch below
			// logs like any other failure.
			String address = getRecipientAddress(recipient);
			// Recipients without a configured address are dropped with a warning and never reach
			// the spool.
			if (address == null || address.isBlank()) {
				LOG.warn("Für den Empfänger " + recipient + " ist keine Mailadresse eingestellt. Benachrichtigung '" + subject + "' von " + source + " wird nicht versandt");
				return;
			}
			MimeMessage mail = buildMessage(type, address, source, subject, message, throwable, attachments);
			// The name starts with the current milliseconds, so the name sort in deliverSpool
			// sends older mails first; the UUID keeps names unique within one millisecond.
			File spoolFile = new File(serverContext.getServerProperties().getMailSpoolPath(), System.currentTimeMillis() + "_" + UUID.randomUUID() + ".eml");
			// The mail is written under a .tmp name and renamed afterwards, because deliverSpool
			// lists only .eml files and must never read a half-written one.
			File tmpFile = new File(spoolFile.getParentFile(), spoolFile.getName() + ".tmp");
			try (OutputStream out = new FileOutputStream(tmpFile)) {
				mail.writeTo(out);
			}
			if (!tmpFile.renameTo(spoolFile)) {
				throw new IOException("Spool-Datei " + spoolFile.getName() + " konnte nicht angelegt werden");
			}
			// Triggers an extra delivery right away; without a running sender the file simply
			// waits in the spool.
			if (sender != null && !sender.isShutdown()) {
				sender.execute(this::deliverSpool);
			}
		} catch (MessagingException | IOException | RuntimeException e) {
			// Errors are only logged and never reach the caller; a failure while writing leaves at
			// most the .tmp file, which is never delivered.
			LOG.error("Die Benachrichtigung '" + subject + "' von " + source + " konnte nicht erstellt werden", e);
		}
	}

	/**
	 * VENDOR falls back to the vendor mail of the system information when 'mail.vendor.address' is
	 * not set; any other recipient value gets null, so sendNotification drops it.
	 */
	String getRecipientAddress(SpecialRecipient recipient) {
		switch (recipient) {
			case VENDOR:
				return serverContext.getServerConfig().getString("mail.vendor.address", serverContext.getSystemInformation().getVendorMail());
			case CUSTOMER:
				return serverContext.getServerConfig().getString("mail.customer.address");
			case ADMIN:
				return serverContext.getServerConfig().getString("mail.admin.address");
			default:
				return null;
		}
	}

	private Session createSession() {
		// A new session per call picks up changed settings; without settings it uses localhost
		// port 25, with 30 s to connect and 60 s per read.
		Properties props = new Properties();
		props.setProperty("mail.smtp.host", serverContext.getServerConfig().getString("mail.smtp.host", "localhost"));
		props.setProperty("mail.smtp.port", serverContext.getServerConfig().getString("mail.smtp.port", "25"));
		props.setProperty("mail.smtp.connectiontimeout", "30000");
		props.setProperty("mail.smtp.timeout", "60000");
		return Session.getInstance(props);
	}

	MimeMessage buildMessage(NotificationType type, String address, String source, String subject, String message, Throwable throwable, Attachment... attachments) throws MessagingException {
		MimeMessage mail = new MimeMessage(createSession());
		mail.setFrom(new InternetAddress(serverContext.getServerConfig().getString("mail.from", "pridanex@localhost")));
		// InternetAddress.parse accepts a comma-separated list, so one setting can name several
		// recipients.
		mail.setRecipients(Message.RecipientType.TO, InternetAddress.parse(address));
		// Example: source Backup and subject Failed give "[<type>] Backup: Failed"; a null subject
		// leaves "[<type>] Backup".
		mail.setSubject("[" + type + "] " + source + (subject != null ? ": " + subject : ""), "UTF-8");
		mail.setSentDate(new Date());

		// The body is the message (empty if null), then the source, the local host name with 'N/A'
		// as fallback and, if given, the throwable text.
		StringBuilder text = new StringBuilder();
		text.append(message != null ? message : "").append("\n\n");
		text.append("Quelle: ").append(source).append('\n');
		text.append("Host: ").append(Utils.getLocalHostName("N/A")).append('\n');
		if (throwable != null) {
			text.append("\n").append(Utils.toString(throwable));
		}
		MimeMultipart multipart = new MimeMultipart();
		MimeBodyPart textPart = new MimeBodyPart();
		textPart.setText(text.toString(), "UTF-8");
		multipart.addBodyPart(textPart);
		// A null array, null entries and files that do not exist are skipped; file contents are
		// read when the message is written, which sendNotification does right after this returns.
		if (attachments != null) {
			for (Attachment attachment : Arrays.asList(attachments)) {
				if (attachment == null || !attachment.getFile().exists()) {
					continue;
				}
				MimeBodyPart part = new MimeBodyPart();
				part.setDataHandler(new DataHandler(new FileDataSource(attachment.getFile())));
				part.setFileName(attachment.getName());
				multipart.addBodyPart(part);
			}
		}
		mail.setContent(multipart);
		// saveChanges fills in the MIME headers before writeTo stores the message in the spool.
		mail.saveChanges();
		return mail;
	}

	/** Stellt alle Mails des Spools zu; erfolgreich versandte werden entfernt */
	synchronized void deliverSpool() {
		// Synchronized so two calls never work on the same listing at once, which would send a
		// file twice; listFiles returns null when the spool directory is missing or unreadable,
		// and the run then ends.
		File[] files = serverContext.getServerProperties().getMailSpoolPath().listFiles((dir, name) -> name.endsWith(".eml"));
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		// The stored messages are parsed with the current session, so the SMTP host and port at
		// delivery time apply, not those in force when the mail was built.
		Session session = createSession();
		for (File file : files) {
			try (InputStream in = new FileInputStream(file)) {
				Transport.send(new MimeMessage(session, in));
			} catch (MessagingException | IOException e) {
				// A failed mail stays in the spool for the next run and the loop goes on, so one
				// bad file does not block the later ones.
				LOG.warn("Mail " + file.getName() + " konnte nicht zugestellt werden, neuer Versuch später: " + e.getLocalizedMessage());
				continue;
			}
			// If deleting fails, the delivered mail is sent again on the next run.
			if (!file.delete()) {
				LOG.error("Zugestellte Mail " + file.getName() + " konnte nicht aus dem Spool entfernt werden");
			}
		}
	}
}
