package de.pridanex.core.service;

/**
 * Basis der Sub-Services mit Zugriff auf den Hauptdienst.
 *
 * @param <T> Typ des Hauptdienstes
 */
public abstract class AbstractDynamicSubService<T extends AbstractDynamicService> implements DynamicSubService {

	protected final T service;

	/**
	 * The main service is fixed here, and the final field never changes afterwards.
	 */
	protected AbstractDynamicSubService(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
