package de.pridanex.core.service;

import de.pridanex.core.ServerContext;

import org.quartz.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz-Job eines dynamischen Dienstes. Quartz erzeugt für jede Ausführung eine neue Instanz; der
 * Konstruktor holt dabei die aktuelle Instanz des Dienstes aus der ServiceEngine (auch während
 * dessen Start, in dem die Jobs eingeplant werden).
 *
 * @param <T> Typ des Dienstes
 */
public abstract class AbstractDynamicServiceCronJob<T extends DynamicService> implements Job {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractDynamicServiceCronJob.class);

	/** Instanz des Dienstes; <code>null</code>, wenn der Dienst nicht läuft */
	protected final T service;

	/**
	 * Scans all dynamic services each time the job fires. The class must match exactly, so an
	 * instance of a subclass is not found. If several match, the last one wins.
	 */
	protected AbstractDynamicServiceCronJob() {
		T found = null;
		for (DynamicServiceContext context : ServerContext.getSingleInstance().getServiceEngine().getDynamicServices()) {
			DynamicService candidate = context.getService();
			if (candidate != null && candidate.getClass() == getServiceClass()) {
				found = getServiceClass().cast(candidate);
			}
		}
		if (found == null) {
			LOG.warn("Der Service " + getServiceClass().getName() + " ist nicht gestartet");
		}
		// May stay null. Code in execute then sees a null service.
		this.service = found;
	}

	protected abstract Class<T> getServiceClass();
}
