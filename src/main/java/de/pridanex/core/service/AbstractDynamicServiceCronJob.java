package de.pridanex.core.service;

import de.pridanex.core.ServerContext;

import org.quartz.Job;

/**
 * Quartz-Job eines dynamischen Dienstes. Quartz erzeugt für jede Ausführung eine neue Instanz; der
 * Konstruktor holt dabei den laufenden Dienst aus der ServiceEngine.
 *
 * @param <T> Typ des Dienstes
 */
public abstract class AbstractDynamicServiceCronJob<T extends DynamicService> implements Job {

	protected final T service;

	protected AbstractDynamicServiceCronJob() {
		this.service = ServerContext.getSingleInstance().getServiceEngine().getDynamicService(getServiceClass());
		if (this.service == null) {
			throw new IllegalStateException("Der Service " + getServiceClass().getName() + " ist nicht gestartet");
		}
	}

	protected abstract Class<T> getServiceClass();
}
