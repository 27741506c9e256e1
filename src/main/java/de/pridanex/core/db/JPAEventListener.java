package de.pridanex.core.db;

/**
 * Wird über Änderungen an überwachten Entitäten ({@link MonitorEntity}) informiert
 */
public interface JPAEventListener {

	void entityCreated(Object newEntity);

	/**
	 * oldEntity is a separate shallow copy holding the previous field values; newEntity is the
	 * instance being flushed.
	 */
	void entityUpdated(Object newEntity, Object oldEntity);

	void entityDeleted(Object oldEntity);
}
