/*
 * Quartz job of the owning service. When the enable flag in its configuration is set, it exports
 * follow-up contact records through the DMS proxy for the period since the last successful run.
 * The time of a successful run is saved in the service settings and starts the next period. After
 * a failure the saved time is left unchanged, so the next run covers the same period again, and an
 * error notification is sent.
 */
package de.pridanex.core.service.manufacturer.ford;

import de.pridanex.core.dms.cobol.CobolRuntimeException;
import de.pridanex.core.service.AbstractDynamicServiceCronJob;
import de.lanvotix.globals.mail.NotificationType;
import de.lanvotix.globals.mail.SpecialRecipient;

import java.time.LocalDateTime;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Legt die Nachkontakt-Protokolldatensätze für das Würth-Callcenter über das DMS im Verzeichnis
 * "ford-wuerth-nachkontakt" ab. Exportiert wird alles seit der letzten erfolgreichen Ausführung.
 */
public class WuerthCallcenterCronJob extends AbstractDynamicServiceCronJob<FordService> {

	private static final Logger LOG = LoggerFactory.getLogger(WuerthCallcenterCronJob.class);

	@Override
	protected Class<FordService> getServiceClass() {
		return FordService.class;
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		if (!service.getConfiguration().getBoolean("wuerth-callcenter.enable")) {
			return;
		}

		// The time is taken before the export, so records created during the export fall into the
		// next period rather than being missed.
		LocalDateTime now = LocalDateTime.now();
		// Beim ersten Lauf werden die Daten des vergangenen Tages exportiert
		String last = service.getSettings().getString(FordEnvironment.PARAM_WUERTH_CALLCENTER_LAST_EXECUTION);
		// The value is stored with LocalDateTime.toString, which parse reads back. With nothing
		// stored and now at 10:00, since is 10:00 on the previous day.
		LocalDateTime since = last != null ? LocalDateTime.parse(last) : now.minusDays(1);

		try {
			LOG.info("Export der Würth-Nachkontakte seit " + since);
			service.getServerContext().getDmsEngine().getDmsProxy().fordNachfasskontakteExport(since);
			// Saved only after the export returned, so a failed run does not move the period
			// forward.
			service.getSettings().setString(FordEnvironment.PARAM_WUERTH_CALLCENTER_LAST_EXECUTION, now.toString());
		} catch (CobolRuntimeException | RuntimeException e) {
			LOG.error("Fehler beim Export der Würth-Nachkontakte", e);
			service.getServerContext().getMailEngine().sendNotification(NotificationType.Error, SpecialRecipient.VENDOR,
					"Ford::Wuerth", "Fehler beim Export der Würth-Nachkontakte",
					"Beim Export der Würth-Nachkontakte kam es zu einem Fehler", e);
		}
	}
}
